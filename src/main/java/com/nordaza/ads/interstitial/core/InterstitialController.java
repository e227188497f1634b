/*
 * Drives an interstitial ad through a set of state objects that share this controller: it requests
 * an ad, caches the response and its first ad, and dispatches byte commands to the current state.
 * It also reacts to web-view events, APK download results and install notifications. Results of
 * fetchAd arrive through onReceiveResponse or onRequestFailed, since the controller is the
 * loader's listener. The consumed and reportSent flags gate readiness and the one-time impression
 * report, and resetAndClose clears the report flag for the next show.
 */
package com.nordaza.ads.interstitial.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.ad.BaseAdController;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.download.ApkDownloadRequest;
import com.nordaza.ads.download.DownloadCallback;
import com.nordaza.ads.interstitial.activity.InterstitialActivity;
import com.nordaza.ads.interstitial.listener.InterstitialInnerListener;
import com.nordaza.ads.interstitial.listener.InterstitialListener;
import com.nordaza.ads.interstitial.view.InterstitialAdView;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.AdListener;
import com.nordaza.ads.request.AdLoader;
import com.nordaza.ads.request.AdRequest;
import com.nordaza.ads.request.AdRequestTask;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.JsonAdResponse;
import com.nordaza.ads.request.ReportTask;

import java.io.File;

public class InterstitialController extends BaseAdController implements DownloadCallback,
        AdListener, InterstitialInnerListener {

    protected InterstitialAdView adView;
    private InterstitialListener listener;

    /**
     * One instance of each state, created with this controller; the states switch by these fields
     * and currentState is compared to them by identity, so they must not be replaced.
     */
    AdState idleState = new IdleState(this);
    AdState readyState = new ReadyState(this);
    AdState loadingState = new LoadingState(this);
    AdState displayState = new DisplayState(this);
    AdState downloadingState = new DownloadingState(this);
    AdState installState = new InstallState(this);

    public InterstitialController(Ad ad) {
        super(ad);
        currentState = idleState;
    }

    public void setAdView(InterstitialAdView view) {
        this.adView = view;
    }

    public void setListener(InterstitialListener interstitialListener) {
        this.listener = interstitialListener;
    }

    public InterstitialAdView getAdView() {
        return adView;
    }

    public AdBean getAdData() {
        return adData;
    }

    public JsonAdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * The file name comes from the hash of the first download URL, so the same URL always maps to
     * the same file and the states can detect an earlier download with fileExists. E.g. a URL "a"
     * (hash 97) gives <apk root>/97安装包.apk, and a negative hash yields a leading minus sign.
     * Returns null with no ad or no download URLs.
     */
    public String getApkSavePath() {
        if (adData != null && adData.downloadUrls.size() > 0) {
            return FileUtils.getApkRootPath() + File.separator + adData.downloadUrls.get(0).hashCode()
                    + "安装包" + ".apk";
        }
        LogUtil.error("getClickUrlSaveFilePath error");
        return null;
    }

    public String getClickUrl() {
        if (adData != null && adData.downloadUrls.size() > 0) {
            return adData.downloadUrls.get(0);
        }
        LogUtil.error("getClickUrl error");
        return null;
    }

    JsonAdResponse adResponse = null;
    AdBean adData = null;

    /**
     * expireTime counts minutes from the response's createTime: with expireTime 30 the ad expires
     * once more than 1,800,000 ms have passed. A zero or negative expireTime, a null response or
     * no first ad means not expired.
     */
    private boolean isExpired(JsonAdResponse adResponse) {
        boolean isExpired = false;
        if (adResponse != null) {
            AdBean ad = (AdBean) adResponse.getFirstAd();
            if (ad != null) {
                LogUtil.info(" ad.expired  " + ad.expireTime + "  adResponse.createTime "
                        + adResponse.createTime);
                if (ad.expireTime > 0
                        && (System.currentTimeMillis() - adResponse.createTime) > (ad.expireTime
                        * 60 * 1000)) {
                    isExpired = true;
                    LogUtil.info("广告过期了");
                }
            }
        }
        return isExpired;
    }

    /**
     * The download's listener is this controller, so its result comes back through
     * onDownloadSuccess or onDownloadFailed; an empty URL starts nothing.
     */
    protected void handleClick(String url) {
        if (TextUtils.isEmpty(url)) {
            LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
            return;
        }
        ApkDownloadRequest.ApkRequestBuilder builder = new ApkDownloadRequest.ApkRequestBuilder(
                AppUtils.appContext);
        builder.setUrl(url);
        builder.setFileUrl(getClickUrl());
        builder.setListener(this);
        builder.build().start();
    }

    public void requestAd() {

        /**
         * 已有未过期且未展示过的广告, 则不重新请求
         */
        if ((adResponse != null) && !isExpired(adResponse) && !consumed) {
            LogUtil.info("popResponse");
            setState(readyState);
            this.onReceiveResponse(adResponse);
        } else {
            setState(idleState);
            // load ad
            sendCommand((byte) 2, null);
        }
    }

    /**
     * Starts true so nothing counts as ready before a response with ads arrives; cleared in
     * onReceiveResponse and set again when the ad's window attaches.
     */
    private boolean consumed = true;

    public boolean isReady() {
        if ((adResponse == null) || consumed || isExpired(adResponse)) {
            LogUtil.info("this Splash has been used, or expired");
            return false;
        }
        return true;
    }

    public void showAd() {
        if (!consumed) {
            // display ad
            sendCommand((byte) 1, null);
        } else {
            LogUtil.info("this Splash has been used,or not loaded");
        }
    }

    public void launchActivity() {
        Intent intent = new Intent(AppUtils.appContext, InterstitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives this controller through a static field, so it must be set before
        // startActivity; FLAG_ACTIVITY_NEW_TASK is needed because the application context is not
        // an activity.
        InterstitialActivity.controller = this;
        AppUtils.appContext.startActivity(intent);
    }

    public void renderAd() {
        if ((adView != null) && (adData != null)) {
            adView.loadData(adData.resourceUrl);
        }
    }

    public void onPreLoadDone() {
        LogUtil.info("InterstitialAd preLoadDone");

    }

    public void finishAd() {
        Activity activity = null;
        // When the ad runs in an activity, finishing it ends the ad; otherwise the close callback,
        // state reset and report flag reset run directly.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (activity != null) {
            activity.finish();
        } else {
            resetAndClose();
        }
    }

    public void onInstallReturn() {
        if ((currentState != null) && (currentState == installState)) {
            setState(displayState);
        }
    }

    public void resetAndClose() {
        if (listener != null) {
            listener.onAdClose();
        }

        // Only the display state falls back to idle, so closing during a download or install keeps
        // that state; clearing reportSent lets the next show report an impression.
        if (currentState == displayState) {
            setState(idleState);
        }
        resetReportFlag();
    }

    public AdRequest buildAdRequest() {
        AdRequest request = new AdRequest(AppUtils.appContext);
        request.setAdType(this.ad.getAdType());
        request.setAdWidth(this.ad.getAdWidth());
        request.setAdHeight(this.ad.getAdHeight());
        return request;
    }

    public void fetchAd() {
        String id = ad.getAdUnitID();
        String[] adUnitIdArr = id.split("-");
        int posId;
        try {
            // The position is the third dash-separated part of the ad unit ID; a missing or
            // non-numeric part reports failure code -1 to the listener instead of sending a
            // request.
            posId = Integer.parseInt(adUnitIdArr[2]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            LogUtil.error("InterstitialAd adUnitId maybe not right, request failed.");
            onRequestFailed(null, -1);
            return;
        }

        AdLoader loader = createLoader(this);
        AdRequestTask task = new AdRequestTask(AppUtils.appContext, posId, loader);
        task.execute(new Void[0]);
    }

    public AdLoader createLoader(AdListener listener) {
        AdLoader.Builder builder = new AdLoader.Builder(AppUtils.appContext);
        builder.setListener(listener);
        builder.setRequest(buildAdRequest());
        return builder.build();
    }

    @Override
    public void onNotify(int state, Object object) {
        LogUtil.info("onNotify -- + " + state);
        // Notification state 3 is an install completion. The object is sent with command 8 and
        // reported as an install when it equals the ad's deepUrl, and then a controller still in
        // the install state returns to display.
        if (state == 3) {
            /**
             * 安装完成
             */
            sendCommand((byte) 8, object);
            triggerInstall((String) object);
            onInstallReturn();
        }
    }

    private void triggerInstall(String deepurl) {
        if (deepurl.equals(adData.deepUrl)) {
            ReportTask reportTask = new ReportTask(adResponse);
            reportTask.reportInstall();
        }
    }

    @Override
    public void onRequestFailed(AdLoader loader, int errorCode) {
        if (listener != null) {
            listener.onAdShowFailed(errorCode);
        }
    }

    @Override
    public void onReceiveResponse(AdResponse response) {
        // The response and its first ad are stored before the empty check, so an empty response
        // replaces the cached one.
        adResponse = (JsonAdResponse) response;
        adData = (AdBean) response.getFirstAd();
        if (response.getAds().size() <= 0) {
            // Status 1 and 2 report 201 and 202 to the listener; any other status reports code 2
            // through onShowFailed and sends command 3.
            switch (response.getStatus()) {
                case 1:
                    if (listener != null) {
                        listener.onAdShowFailed(201);
                    }
                    return;

                case 2:
                    if (listener != null) {
                        listener.onAdShowFailed(202);
                    }
                    return;

                default:
                    // ad load failed
                    onShowFailed();
                    sendCommand((byte) 3, null);
                    return;
            }
        }
        // 获取到广告开始处理
        sendCommand((byte) 4, null);
        if (listener != null) {
            listener.onAdLoaded();
        }
        // consumed is cleared only after onAdLoaded returns, so isReady called inside that
        // callback still sees the previous value.
        consumed = false;
    }

    @Override
    public void onDownloadFailed(AdResource resource) {
        LogUtil.info("Download APK failed!");
    }

    @Override
    public void onDownloadSuccess(AdResource resource) {
        LogUtil.info("Download APK Done!");
        if (resource.getCode() == 100) {

            if (getApkSavePath() == null) {
                LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                return;
            }
            String path = getApkSavePath();
            LogUtil.info("install apk " + path);

            installApk(path);
            setState(installState);
        }
    }

    public void notifyAdClick() {
        if (listener != null) {
            listener.onAdClick();
        }
    }

    /** The click was handled; the listener already heard of it from the page. */
    public void clearPending() {
        LogUtil.info("click handled");
    }

    @Override
    public void onUrlClicked(String url) {
        // Page links with the biddingx scheme carry the close and load-finished events; a close
        // also sends the end report before command 9.
        if (url.startsWith("biddingx://close")) {
            ReportTask reportTask = new ReportTask(adResponse);
            reportTask.reportEnd();
            onClickClose();
        } else if (url.startsWith("biddingx://finishLoad")) {
            onWebLoadDone(null);
        } else {
            handleUrl(url);
        }
    }

    private void handleUrl(String url) {
        ReportTask reportTask = new ReportTask(adResponse);
        if (url.startsWith("http")) {
            // ad clicked
            sendCommand((byte) 7, url);
        } else if (url.startsWith("biddingx://click")) {
            notifyAdClick();
            sendCommand((byte) 7, url);

        } else if (url.startsWith("open://")) {
            String packageName = url.replace("open://", "");
            AppUtils.launchApp(AppUtils.appContext, packageName);
            reportTask.reportStart();

        } else if (url.startsWith("market://")) {
            AppUtils.openUrl(AppUtils.appContext, url);
            reportTask.reportClickUrl(url);
        }
    }

    private void onClickClose() {
        LogUtil.info("onClickClose");
        // close clicked
        sendCommand((byte) 9, null);

    }

    private void onWebLoadDone(Object obj) {
        LogUtil.info("onWebviewLoadDone");
        // web view load done
        sendCommand((byte) 5, null);
    }

    @Override
    public void onWindowDetached() {
        LogUtil.info("Interstitial onWebViewHidden");
    }

    private boolean reportSent = false;

    @Override
    public void onWindowAttached() {
        if (listener != null) {
            listener.onAdShowSuccess();
        }
        // Attaching the window marks the ad as used, and the impression is reported only once
        // until resetAndClose clears reportSent.
        consumed = true;

        /**
         * 在展示之后做展示上报
         */
        if (!reportSent) {
            reportSent = true;
            reportShow();
        }
    }

    private void reportShow() {
        ReportTask reportTask = new ReportTask(adResponse);
        reportTask.reportImpression();
    }

    public void onShowFailed() {
        if (listener != null) {
            listener.onAdShowFailed(2);
        }
    }

    private void resetReportFlag() {
        reportSent = false;
    }

}
