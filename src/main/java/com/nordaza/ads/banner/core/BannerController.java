/*
 * Drives one banner through six AdState objects, issuing byte commands through the inherited
 * sendCommand and acting on what the states call back. Command 2 (from requestAd or reloadAd)
 * begins a request, and preload sends it through an AdRequestTask whose listener is this
 * controller. onReceiveResponse stores the response and first ad and sends command 4. The page's
 * finishLoad URL sends command 5, and onPreloadDone moves to display. Web view URLs arrive in
 * handleUrl; download results move to the install state, and a matching deep URL from onNotify
 * returns to display. A RefreshTimer refetches periodically through RefreshListener.
 */
package com.nordaza.ads.banner.core;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;

import com.nordaza.ads.banner.BannerAdView;
import com.nordaza.ads.banner.listener.BannerAdListener;
import com.nordaza.ads.banner.listener.WebViewUrlListener;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.ad.BaseAdController;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.AdListener;
import com.nordaza.ads.request.AdLoader;
import com.nordaza.ads.request.AdRequest;
import com.nordaza.ads.request.AdRequestTask;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.JsonAdResponse;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.download.ApkDownloadRequest;
import com.nordaza.ads.download.DownloadCallback;

import java.io.File;

/**
 * 横幅广告控制器：通过状态切换处理请求、预加载、展示、下载和安装
 */
public class BannerController extends BaseAdController implements DownloadCallback, AdListener, WebViewUrlListener {

    /**
     * There is one instance per state, created once in the constructor. setState switches between
     * these same objects, so per-state fields such as StateDisplay.dialogCancelled persist across
     * visits.
     */
    AdState initialState;
    AdState requestState;
    AdState preloadState;
    AdState displayState;
    AdState downloadingState;
    AdState installState;

    private BannerAdView bannerView;

    /**
     * isLoaded reports whether response is non-null. A fresh request or a non-empty refresh
     * replaces both fields.
     */
    private JsonAdResponse response = null;
    private AdBean adInfo = null;

    private BannerAdListener listener;




    public BannerController(Ad ad) {
        super(ad);

        initialState = new StateInitial(this);
        requestState = new StateRequest(this);
        preloadState = new StatePreload(this);
        displayState = new StateDisplay(this);
        downloadingState = new StateDownloading(this);
        installState = new InstallState(this);

        //先转到初始状态
        currentState = initialState;
    }


    public void setBannerView(BannerAdView bannerView) {
        this.bannerView = bannerView;
    }

    public void setAdListener(final BannerAdListener listener){
        this.listener = listener;
    }

    public void requestAd(){
        sendCommand((byte) 2,null);
    }

    public boolean isLoaded() {
        return response != null;
    }

    public void onPreloadFailed(){
        LogUtil.info("AdController preloadFailed");
        if(listener != null){
            listener.onAdShowFailed(2,(BannerAd)ad);
        }
    }

    public AdBean getAdInfo() {
        return adInfo;
    }

    public JsonAdResponse getResponse() {
        return response;
    }

    /**
     * The path is the APK root, a separator, the hashCode of the first download URL, a fixed
     * suffix and '.apk'. For example, a hashCode of 12345 gives <root>/12345<suffix>.apk. Returns
     * null when there is no ad or no download URL, and callers treat that as an error.
     */
    public String getClickFilePath() {
       if(adInfo != null && adInfo.downloadUrls.size() > 0){

           return FileUtils.getApkRootPath() + File.separator + adInfo.downloadUrls.get(0).hashCode() + "安装包" + ".apk";
       }else{
           LogUtil.error("getClickUrlSaveFilePath error");
       }
       return null;
    }

    public String getClickUrl() {
        if(adInfo != null && adInfo.downloadUrls.size() > 0){
            return adInfo.downloadUrls.get(0);
        }
        LogUtil.error("getClickUrl error");
        return null;
    }

    /**
     * url is the download source, and the first download URL is passed as the file URL. Because
     * this controller is the DownloadCallback, the download results come back to onDownloadSuccess
     * and onDownloadFailed.
     */
    protected void onClickAd(String url) {
        if (TextUtils.isEmpty(url)) {
            LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
            return;
        }

        ApkDownloadRequest.ApkRequestBuilder requestBuilder = new ApkDownloadRequest.ApkRequestBuilder(AppUtils.appContext);
        requestBuilder.setUrl(url);
        requestBuilder.setFileUrl(getClickUrl());
        requestBuilder.setListener(this);
        requestBuilder.build().start();
    }

    public void reloadAd(){
        sendCommand((byte) 2,null);
    }

    /**
     * Does nothing before a response is stored; otherwise the view loads adInfo.resourceUrl as
     * HTML.
     */
    public void loadWebViewContent() {
        if(bannerView != null && response != null){
            bannerView.loadHtml(adInfo.resourceUrl);
        }
    }

    /**
     * Runs once the page has loaded. It switches to display, tells the listener and reports the
     * impression only once per cycle; onClose clears the flag through resetToInitial. Any running
     * refresh timer is then replaced: a refreshInterval of 30 gives a 30000 ms timer, and 0 or
     * less leaves no timer, so no refresh happens.
     */
    public void onPreloadDone() {
        LogUtil.info("AdController preloadDone "+ listener);
        setState(displayState);
        if(listener != null){
            listener.onAdShowSuccess((BannerAd)ad);
        }
        //展现时上报曝光
        if(!impressionReported){
            impressionReported = true;
            reportImpression();
        }
        if(refreshTimer != null){
            LogUtil.info("mRefreshTimer.cancel() ");
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(response != null && adInfo != null && adInfo.refreshInterval > 0){
            refreshTimer = new RefreshTimer((adInfo.refreshInterval)* 1000, 1000);
            refreshTimer.start();
        }
    }

    public void onClose(){
        if(bannerView != null){
            bannerView.setVisibility(View.GONE);
        }
        if(refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if(listener != null){
            listener.onAdClose((BannerAd)ad);
        }
        resetToInitial();
    }

    /**
     * The slot ID is the third '-' part of the ad unit ID. 'a-b' throws
     * ArrayIndexOutOfBoundsException and 'a-b-x' throws NumberFormatException; both reach the
     * listener as code -1 and no request is sent.
     */
    public void preload(){
        int slotId;
        try {
            slotId = Integer.parseInt(ad.getAdUnitID().split("-")[2]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            LogUtil.error("Banner adUnitID maybe not right, request failed.");
            onRequestFailed(null, -1);
            return;
        }
        com.nordaza.ads.request.AdLoader adLoader = createRequest(this);

        new AdRequestTask(AppUtils.appContext,slotId,adLoader).execute(new Void[0]);
    }


    /**
     * The size comes from the BannerAd, which holds the pixels BannerAdView resolved.
     */
    public AdRequest createRequestParams() {
        AdRequest requestParams = new AdRequest(AppUtils.appContext);
        requestParams.setAdType(ad.getAdType());
        requestParams.setAdWidth(ad.getAdWidth());
        requestParams.setAdHeight(ad.getAdHeight());

        return requestParams;
    }

    /**
     * The listener is a parameter so the same builder serves the first request (this controller)
     * and refreshes (a RefreshListener).
     */
    public com.nordaza.ads.request.AdLoader createRequest(AdListener listener){
        AdLoader.Builder builder = new com.nordaza.ads.request.AdLoader.Builder(AppUtils.appContext);
        builder.setListener(listener);
        builder.setRequest(createRequestParams());

        return builder.build();
    }

    @Override
    public void onNotify(int type, Object msg){
        LogUtil.info("onNotify -- + " + type);
        // Type 3 carries a URL string. Command 8 goes out first, then an install is reported if
        // the URL equals the ad's deep URL, and the install state returns to display.
        if(type == 3){
            sendCommand((byte) 8,msg);
            handleDeepUrl((String) msg);
            onDeepUrlHandled();
        }
    }

    private void handleDeepUrl(String msg) {
        if(msg.equals(adInfo.deepUrl)){
            new ReportTask(response).reportInstall();
        }
    }

    /**
     * Guards reportImpression in onPreloadDone only; refresh responses report impressions directly
     * without checking it.
     */
    private boolean impressionReported = false;

    private void reportImpression() {
        new ReportTask(response).reportImpression();
    }

    public void onDeepUrlHandled() {
        if (currentState == installState) {
            setState(displayState);
        }
    }

    public void notifyAdClick(){
        if(listener != null){
            listener.onAdClick((BannerAd)ad);
        }
    }

    /** The click was handled; the listener already heard of it from the page. */
    public void onClickHandled(){
        LogUtil.info("click handled");
    }

    /** Back to the shown ad, where a later click starts again (and can download again). */
    public void resetToIdle(){
        setState(displayState);
    }

    @Override
    public void handleUrl(String url){

        if(url.startsWith("biddingx://close")){
            new ReportTask(response).reportEnd();
            onClickClose();
        }else if(url.startsWith("biddingx://finishLoad")){
            onWebViewLoadDone(null);
        }else{
            dispatchUrl(url);
        }
    }

    private void dispatchUrl(String url) {
        ReportTask reportTask = new ReportTask(response);

        if(url.startsWith("http")){

            sendCommand((byte) 7,url);

        }else if(url.startsWith("biddingx://click")){

            notifyAdClick();
            sendCommand((byte) 7,url);

        }else if(url.startsWith("open://")){
            url = url.replace("open://","");
            AppUtils.launchApp(AppUtils.appContext,url);
            reportTask.reportStart();

        }else if(url.startsWith("market://")){
            AppUtils.openUrl(AppUtils.appContext,url);
            reportTask.reportClickUrl(url);
        }
    }

    /**
     * Clearing the flag lets the next displayed ad report its impression again.
     */
    private void resetToInitial(){
        impressionReported = false;
        setState(initialState);
    }

    private void onClickClose(){
        LogUtil.info("onClickClose");
        sendCommand((byte) 9,null);
    }

    private void onWebViewLoadDone(Object msg){
        LogUtil.info("onWebviewLoadDone");
        sendCommand((byte) 5,null);

    }

    @Override
    public void onRequestFailed(com.nordaza.ads.request.AdLoader request,int errorCode){
        if(listener != null){
            listener.onAdShowFailed(errorCode,(BannerAd)ad);
        }

    }

    @Override
    public void onReceiveResponse(AdResponse adResponse){

        // With no ads, status 1 and status 2 reach the listener as 201 and 202 and the controller
        // resets to the initial state; any other status sends command 3 instead. With ads, the
        // response is stored before command 4 so the states can read it.
        if(adResponse.getAds().size() <= 0){
            switch (adResponse.getStatus()){

                case 1:
                    if(listener != null){
                        listener.onAdShowFailed(201,(BannerAd)ad);
                    }
                    setState(initialState);
                    return;
                case 2:
                    if(listener != null){
                        listener.onAdShowFailed(202,(BannerAd)ad);
                    }
                    setState(initialState);
                    return;
                default:
                    //其它状态
                    sendCommand((byte) 3,null);
                    return;
            }
        }
        response = (JsonAdResponse) adResponse;
        adInfo = (AdBean) adResponse.getFirstAd();

        sendCommand((byte) 4,null);
    }

    @Override
    public void onDownloadFailed(AdResource adResource) {
        LogUtil.info("Download APK failed!");
    }

    @Override
    public void onDownloadSuccess(AdResource adResource) {
        LogUtil.info("Download APK Done!");
        // Only result code 100 leads to installation. The controller leaves the install state when
        // onDeepUrlHandled runs.
        if (adResource.getCode() == 100) {

            if (getClickFilePath() == null) {
                LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                return;
            }

            String filePath = getClickFilePath();
            LogUtil.info("install apk " + filePath);

            installApk(filePath);
            setState(installState);

        }
    }

    /**
     * Counts down refreshInterval seconds in 1 s ticks. onFinish always restarts it, so it repeats
     * until onPreloadDone, onClose or a refresh response cancels it.
     */
    class RefreshTimer extends CountDownTimer {

        public RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        /**
         * Fetches only when the view is flagged visible and its own visibility is VISIBLE, and not
         * while AdEventDispatcher is enabled.
         */
        @Override
        public void onFinish() {

            //判断view是否可见
            if(bannerView  != null && bannerView.visible && bannerView.getVisibility() == View.VISIBLE){

                if(AdEventDispatcher.getInstance().enabled){
                    LogUtil.info("LOCK SCREEN");
                    //有广告展示 锁屏界面 不发起刷新
                }else{
                    RefreshListener refreshListener = new RefreshListener();
                    com.nordaza.ads.request.AdLoader adLoader = BannerController.this.createRequest(refreshListener);

                    int slotId = Integer.parseInt(ad.getAdUnitID().split("-")[2]);
                    new AdRequestTask(AppUtils.appContext,slotId,adLoader).execute(new Void[0]);
                    LogUtil.info("Banner  RefreshTimer isVisible = " + bannerView.getVisibility());
                }
            }else{
                LogUtil.info("Banner INVISIABLE!");
            }
            this.start();
        }
    }

    /**
     * Handles refresh results: a non-empty response replaces the stored one, then the timer is
     * rebuilt from the current interval and the page is reloaded with an impression report.
     */
    public class RefreshListener implements AdListener{

        @Override
        public void onRequestFailed(com.nordaza.ads.request.AdLoader loader, int errorCode) {
            LogUtil.info("Banner refresh failed ,errorCode :" +errorCode);
        }

        @Override
        public void onReceiveResponse(AdResponse adResponse) {
            LogUtil.info("BannerRequest onReceiveResponse");
            if(adResponse.getAds().size() > 0){
                BannerController.this.response = (JsonAdResponse) adResponse;
                BannerController.this.adInfo = (AdBean) adResponse.getFirstAd();
            }

            //重新拉取的广告 取消之前定时
            if(refreshTimer != null){
                // This replaces the timer that onFinish restarted, so the next refresh is counted
                // from this response using its interval.
                LogUtil.info("mRefreshTimer.cancel() ");
                refreshTimer.cancel();
                refreshTimer = null;
            }

            if(BannerController.this.response != null && BannerController.this.adInfo != null && BannerController.this.adInfo.refreshInterval > 0){
                refreshTimer = new RefreshTimer((BannerController.this.adInfo.refreshInterval)* 1000, 1000);
                refreshTimer.start();
            }

            if(adResponse.getAds().size() > 0){

                if(bannerView != null && adInfo != null){
                    bannerView.loadHtml(adInfo.resourceUrl);
                    reportImpression();
                }

            }else{
                // Inside this class these calls resolve to the listener's own onRequestFailed, so
                // they only log. The old ad stays shown and the banner listener is not told.
                switch (adResponse.getStatus()){
                    case 1:
                        onRequestFailed(null, 201);
                        break;
                    case 2:
                        onRequestFailed(null, 202);
                        break;
                }
            }

        }
    }

    RefreshTimer refreshTimer;
}
