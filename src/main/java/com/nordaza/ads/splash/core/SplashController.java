/*
 * Drives one splash ad from request to close. It picks a fresh, cached or network response, makes
 * sure the image is on disk, shows SplashAdView inside the parent, and handles skip, click, APK
 * download, install and close. Commands go through sendCommand to the current AdState, and
 * setState switches among the seven state objects it owns. adResponse, adData and used are shared
 * by all paths. ResponseCache links instances: responses with images on disk are queued there and
 * removed when attached.
 */
package com.nordaza.ads.splash.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.ad.BaseAdController;
import com.nordaza.ads.commonlib.callback.CloseListener;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.download.ApkDownloadRequest;
import com.nordaza.ads.download.DownloadCallback;
import com.nordaza.ads.download.ResourceDownloadRequest;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.AdListener;
import com.nordaza.ads.request.AdLoader;
import com.nordaza.ads.request.AdRequest;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.JsonAdResponse;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.splash.listener.SplashAdListener;
import com.nordaza.ads.splash.listener.SplashViewListener;
import com.nordaza.ads.splash.view.SplashAdView;

import java.io.File;

/**
 * 闪屏控制类
 */
public class SplashController extends BaseAdController implements AdListener, DownloadCallback, CloseListener, SplashViewListener {
    /**
     * There is one instance of each state per controller, each bound to this controller. setState
     * switches between these fields, and identity checks compare against them, as onClose does
     * with displayState.
     */
    AdState loadingState = new StateIdle(this); // 广告加载状态
    AdState requestAdState = new StateRequestAd(this);
    AdState readyState = new StateReceiveAd(this); // 广告加载完成准备展示
    AdState downloadingState = new StateDownloading(this);
    AdState displayState = new DisplayState(this); // 广告展示状态
    AdState confirmedDownloadState = new DownloadingState(this);
    AdState installState = new InstallState(this);

    // State
    private SplashAdListener adListener; // 发送广告事件Listener

    private JsonAdResponse adResponse = null; // 广告请求回复，已解析成Json
    private AdBean adData = null; // 一个广告数据
    private SplashAdView adView = null; // 广告展示View
    private ViewGroup parentView = null; // 父容器

    private boolean preloadOnly = false; // 是否是预加载标志

    /**
     * Becomes true once onAdShown runs for the current response and false again when
     * onReceiveResponse stores a new one. loadAd, isReady and showAd refuse to reuse a shown
     * response.
     */
    private boolean used = false;
    /**
     * 广告控制构造函数
     */
    public SplashController(Ad ad) {
        super(ad);
        currentState = loadingState;
    }

    /**
     * 设置广告事件的监听器
     */
    public void setAdListener(SplashAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * 设置是否是预加载标志
     */
    public void setPreloadOnly(boolean preloadOnly) {
        this.preloadOnly = preloadOnly;
    }

    public void setAdView(SplashAdView adView) {
        this.adView = adView;
    }

    public void setParentView(ViewGroup parent) {
        this.parentView = parent;
    }

    /**
     * expireTime counts minutes from the response's createTime, and zero or negative means it
     * never expires. A null response, or one without a first ad, counts as not expired. Example:
     * expireTime 30 with createTime 40 minutes ago gives 2,400,000 ms elapsed, above 1,800,000, so
     * it is expired.
     */
    private boolean isExpired(JsonAdResponse adResponse) {
        boolean expired = false;
        if (adResponse != null) {
            AdBean ad = (AdBean) adResponse.getFirstAd();
            if (ad != null) {
                LogUtil.info(" ad.expired  " + ad.expireTime
                        + "  adResponse.createTime " + adResponse.createTime);

                if (ad.expireTime <= 0) {
                    return false;
                }

                if (System.currentTimeMillis() - adResponse.createTime > ad.expireTime * 60
                        * 1000) {
                    expired = true;
                    LogUtil.info("广告过期了");
                }
            }
        }

        return expired;
    }

    public AdBean getAdData() {
        return adData;
    }

    public JsonAdResponse getAdResponse() {
        return adResponse;
    }


    /**
     * The file name is the hashCode of the first download URL plus a fixed suffix under the APK
     * root, so one URL always maps to the same file and DisplayState can tell whether it is
     * already downloaded. Returns null with no ad data or no download URLs.
     */
    public String getApkPath() {
        if (adData != null && adData.downloadUrls.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            return stringBuilder
                    .append(FileUtils.getApkRootPath()).append(File.separator)
                    .append(adData.downloadUrls.get(0).hashCode())
                    .append("安装包").append(".apk").toString();
        } else {
            LogUtil.error("getClickUrlSaveFilePath error");
            return null;
        }
    }

    public String getClickUrl() {
        if (adData != null && adData.downloadUrls.size() > 0) {
            return adData.downloadUrls.get(0);
        } else {
            LogUtil.error("getClickUrl error");
            return null;
        }
    }

    public void preloadFailed() {
        LogUtil.info("AdController preloadFailed");
        if (adListener != null) {
            adListener.onFailed(2);
        }
    }

    /**
     * Load ad here for the first time relative to showAd.
     * If current ad has been used, load next ad.
     */
    public void loadAd() {
        // A preload-only controller sends the request command 2 straight away. Otherwise an
        // unshown, unexpired current response is kept. Next the cache is polled, which removes the
        // entry even when it turns out expired. Only when neither works does it return to
        // loadingState and send command 2.
        if (preloadOnly) {
            sendCommand((byte) 2, null);
        } else {
            if (!used && adResponse != null && !isExpired(adResponse)) {
                LogUtil.info("ad not been used");
                return;
            }

            JsonAdResponse cachedResponse = ResponseCache.getInstance().pollResponse();
            if ((cachedResponse != null) && (!isExpired(cachedResponse))) {
                LogUtil.info("popResponse");
                setState(readyState);
                onReceiveResponse(cachedResponse);
            } else {
                setState(loadingState);
                sendCommand((byte) 2, null);
            }

        }
    }

    /**
     * Not a pure check. A cache hit is consumed and installed as the current response, and a miss
     * resets to loadingState and starts a preload so a later splash has something to show.
     */
    public boolean isReady() {
        if (adResponse != null && !used && !isExpired(adResponse)) {
            LogUtil.info("check splash isReady, current response is available.");
            return true;
        }

        JsonAdResponse cachedResponse = ResponseCache.getInstance().pollResponse();
        if (cachedResponse != null && !isExpired(cachedResponse)) {
            LogUtil.info("check splash isReady, cache is available.");
            setState(readyState);
            onReceiveResponse(cachedResponse);
            return true;
        } else {
            LogUtil.info("check splash ready , ad not available.");
            setState(loadingState);
            //供下一次展示运用
            SplashAd ad = (SplashAd) this.ad;
            ad.cacheNextAd();
            return false;
        }
    }

    public void showAd() {
        if (!used)
            sendCommand((byte) 1, null);
        else
            LogUtil.info("this Splash has been used,or not loaded");
    }

    /**
     * The image is cached under the SSP root as the resource URL's hashCode with a .png suffix,
     * the same name showSplashImage reads. A hit skips the download and goes straight to
     * showCachedAd.
     */
    public void preLoadAd() {
        if (adResponse == null || adResponse.getFirstAd() == null) {
            return;
        }
        LogUtil.info("SplashController  preLoadAd " + preloadOnly + "   mAdResponse " + adResponse + "   mAdResponse.getAD  " + adResponse.getFirstAd());
        String resUrl = adData.resourceUrl;
        String currentNetworkPicturePath = FileUtils.getSspRootPath()
                + File.separator + resUrl.hashCode() + ".png";
        if (FileUtils.fileExists(currentNetworkPicturePath)) {
            LogUtil.info("已经找到本地缓存广告物料 " + preloadOnly);
            showCachedAd(resUrl);
        } else {
            LogUtil.info("没有找到本地广告物料 " + preloadOnly);
            downloadAd();
        }
    }

    /**
     * Queues the response in ResponseCache only once its image is on disk, so a later poll can
     * show it without downloading.
     */
    private void showCachedAd(String resUrl) {
        showSplashImage(resUrl);
        ResponseCache.getInstance().addResponse(adResponse);
        sendCommand((byte) 5, null);
    }

    private void showSplashImage(String resUrl) {
        if (adView != null) {
            Bitmap bitmap = BitmapLoader.loadBitmapInDir(AppUtils.appContext, FileUtils.getSspRootPath(), resUrl.hashCode() + ".png");
            BitmapDrawable drawable = new BitmapDrawable(AppUtils.appContext.getResources(), bitmap);
            adView.setImage(drawable);
        }

    }

    public void attachAdView() {
        // parentView must have been set first. The lookup by this fixed id keeps the view from
        // being added twice to the same parent. Removing the response from ResponseCache stops a
        // shown ad from being served again by a later poll.
        if (null == parentView.findViewById(2307686)) {
            parentView.addView(adView);
        }
        ResponseCache.getInstance().removeResponse(adResponse);
    }

    private void downloadAd() {
        new ResourceDownloadRequest.ResourceRequestBuilder()
                .setCallback(this)
                .setAdType(AdType.SPLASH)
                .setCacheDir(FileUtils.getSspRootPath())
                .addPictureUrl(adData.resourceUrl)
                .build()
                .execute();

    }
    /**
     * Clearing adListener after onAdClose means a second dismiss, or the later check in onClose,
     * does not send the close twice.
     */
    public void dismissAd() {
        if (adListener != null) {
            adListener.onAdClose();
            adListener = null;
        }

        if (parentView != null) {
            parentView.removeView(adView);
            parentView = null;
        }
    }

    private void moveToLoading() {
        setState(loadingState);
    }

    /**
     * 点击处理完成，回到广告展示状态
     */
    public void showDisplay() {
        setState(displayState);
    }

    public void preloadDone() {
        LogUtil.info("AdController preloadDone " + adListener);
        if (adListener != null)
            adListener.onAdLoaded();

    }

    /**
     * 停止倒计时，移除广告并回到加载状态
     */
    public void closeAd() {
        if (adView != null) {
            adView.stopCountdown();
        }
        dismissAd();
        moveToLoading();
    }

    /**
     * createLoader parses the third dash-separated part of the ad unit id. An id like "abc" has no
     * such part and throws ArrayIndexOutOfBoundsException, and "a-b-c" throws
     * NumberFormatException. Both become onRequestFailed with error -1 instead of a load.
     */
    public void loadNext() {
        AdLoader loader;
        try {
            loader = this.createLoader(this);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            LogUtil.error("Splash adUnitID maybe not right, request failed.");
            onRequestFailed(null, -1);
            return;
        }
        loader.load();
    }

    /*
     * create ad request
     */
    public AdRequest createRequest() {
        AdRequest request = new AdRequest(AppUtils.appContext);
        request.setAdType(ad.getAdType());
        request.setAdWidth(ad.getAdWidth());
        request.setAdHeight(ad.getAdHeight());
        return request;
    }

    /*
     * create AD loader
     */
    public AdLoader createLoader(AdListener listener) {
        AdLoader.Builder builder = new AdLoader.Builder(AppUtils.appContext);
        builder.setListener(listener);
        builder.setRequest(createRequest());
        builder.setAdBlockKey(Integer.parseInt(ad.getAdUnitID().split("-")[2]));
        return builder.build();
    }

    /**
     * Runs once the view is attached. It enters displayState, reports success and an impression,
     * and marks the response used, so loadAd and isReady fetch another next time.
     */
    private void onAdShown() {
        setState(displayState);
        if (adListener != null) {
            adListener.onAdShowSuccess();
        }

        used = true;
        ReportTask reportTask = new ReportTask(adResponse);
        reportTask.reportImpression();
    }

    /**
     * Starts the APK download for urlStr while naming the file after the first download URL.
     * Completion comes back through onDownloadSuccess or onDownloadFailed, in their request type
     * 100 branch.
     */
    protected void onClickAd(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
            return;
        }
        ApkDownloadRequest.ApkRequestBuilder builder =
                new ApkDownloadRequest.ApkRequestBuilder(AppUtils.appContext);
        builder.setUrl(urlStr);
        builder.setFileUrl(getClickUrl());
        builder.setListener(this);
        ApkDownloadRequest request = builder.build();
        request.start();
    }

    @Override
    public void onNotify(int type, Object param) {
        LogUtil.info("onNotify -- + " + type);

        // Type 3 forwards command 8 with the param to the current state, then treats the param as
        // the installed package string. An install is reported only when it matches the ad's
        // deepUrl, the value DisplayState uses as the package to check and launch.
        if (type == 3) {
            // notify state installed
            sendCommand((byte) 8, param);
            String url = (String) param;
            installApp(url);
            showDisplay();
        }
    }

    /**
     * 安装的应用是当前广告的应用时上报安装
     */
    private void installApp(String url) {
        if (url.equals(adData.deepUrl)) {
            ReportTask reportTask = new ReportTask(adResponse);
            reportTask.reportInstall();
        }
    }

    // skip button
    @Override
    public void onSkip() {
        LogUtil.info("onClickSkip");
        // controlType 0 blocks skipping while a response is loaded. Otherwise a skip report is
        // sent, followed by command 9, the same close command the countdown end uses.
        if (adResponse != null && adData.controlType == 0) {
            LogUtil.info("Can not skip");
            return;
        }

        ReportTask reportTask = new ReportTask(adResponse);
        reportTask.reportSkip();
        sendCommand((byte) 9, null);
    }

    // ad clicked
    @Override
    public void onImageClick() {
        LogUtil.info("onCLickAd");
        if (adListener != null) {
            adListener.onAdClick();
        }

        // Command 7 lets the current state handle the click, which DisplayState turns into an app
        // launch, a download or a browser page. Afterwards clickType 1 adds an extra report, and
        // clickType 2 stops the countdown so command 9 does not close the splash while the browser
        // page is up. adResponse must be set here.
        sendCommand((byte) 7, null);
        if (adResponse.getFirstAd().clickType == 1) {
            ReportTask reportTask = new ReportTask(adResponse);
            reportTask.reportEmptyClick();
        } else if (adResponse.getFirstAd().clickType == 2) {
            if (adView != null) {
                adView.stopCountdown();
            }
        }
    }

    @Override
    public void onCountdownFinished() {
        LogUtil.info("onAdOverTime");
        sendCommand((byte) 9, null);
    }

    @Override
    public void onViewDetached() {
    }

    @Override
    public void onViewAttached() {
        // Starts caching the next ad before this one is reported as shown, so a following splash
        // can come from ResponseCache.
        if (null != ad && ad instanceof SplashAd) {
            SplashAd ad = (SplashAd) this.ad;
            ad.cacheNextAd();
        }
        onAdShown();
    }


    @Override
    public int getDelay() {
        // Defaults when no ad is loaded: 3 for the show duration, and 0 for both skip and skip
        // control.
        if (adData != null) {
            return adData.showDuration;
        }
        return 3;
    }

    @Override
    public int getSkip() {
        if (adData != null) {
            return adData.skipSeconds;
        }
        return 0;
    }

    @Override
    public int getSkipControl() {
        if (adData != null) {
            return adData.controlType;
        }
        return 0;
    }

    @Override
    public void onRequestFailed(AdLoader loader, int error) {
        if (adListener != null) {
            adListener.onFailed(error);
        }

        sendCommand((byte) 3, null);
    }

    @Override
    public void onReceiveResponse(AdResponse response) {
        // An empty ad list is split by status. Statuses 1 and 2 map to errors 201 and 202 and
        // return without any command, so the state stays as it was. Any other status reports error
        // 2 through preloadFailed and sends command 3, as a failed request does.
        if (response.getAds().size() <= 0) {
            switch(response.getStatus()) {
                case 1: //noad
                    if (adListener != null) {
                        adListener.onFailed(201);
                    }
                    return;
                case 2: //keyerror
                    if (adListener != null) {
                        adListener.onFailed(202);
                    }
                    return;
                default: //other error
                    preloadFailed();
                    sendCommand((byte) 3, null);
                    return;
            }
        }
        // The cast accepts only JsonAdResponse responses. The first ad becomes adData, and used is
        // cleared before command 4 passes control to the current state.
        this.adResponse = (JsonAdResponse) response;
        adData = (AdBean) adResponse.getFirstAd();
        used = false;
        sendCommand((byte) 4, null);
    }

    @Override
    public void onDownloadFailed(AdResource resource) {
        // Request type 100 is the APK branch, as onDownloadSuccess treats it, and its failure is
        // only logged. A failed image download sends command 10 with the resource.
        if (resource.getRequestType() == 100) {
            LogUtil.info("Download APK failed!");
        } else {
            LogUtil.info("fail to nativeAd res");
            sendCommand((byte) 10, resource);
        }
    }

    @Override
    public void onDownloadSuccess(AdResource resource) {
        // The path is recomputed from the first download URL rather than taken from the resource,
        // so it matches where DisplayState looks; install then moves to installState. An image
        // success sends command 5, then loads the image and queues the response, as showCachedAd
        // does.
        if (resource.getRequestType() == 100) {
            if (getApkPath() == null) {
                LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                return;
            }
            String pathStr = getApkPath();
            LogUtil.info("install apk " + pathStr);
            installApk(pathStr);
            setState(installState);
        } else {
            sendCommand((byte) 5, resource);
            showSplashImage(adData.resourceUrl);
            ResponseCache.getInstance().addResponse(adResponse);
        }
    }

    /**
     * 获取闪屏广告关闭监听
     */
    public CloseListener getCloseListener() {
        return this;
    }

    /**
     * 广告关闭回调
     */
    @Override
    public void onClose() {
        // Only a displaying ad is closed here. In that case dismissAd has already sent onAdClose
        // and cleared the listener, so the call below fires only when the ad was not displaying.
        // The end report is sent either way.
        if (currentState == displayState) {
            closeAd();
        }

        ReportTask reportTask = new ReportTask(adResponse);
        reportTask.reportEnd();
        if (adListener != null) {
            adListener.onAdClose();
        }
    }
}
