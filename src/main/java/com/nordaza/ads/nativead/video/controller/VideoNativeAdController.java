package com.nordaza.ads.nativead.video.controller;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.ad.BaseAdController;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.nativead.BitmapLruCache;
import com.nordaza.ads.nativead.video.NativeImage;
import com.nordaza.ads.nativead.video.VideoNativeAd;
import com.nordaza.ads.nativead.video.VideoNativeAdException;
import com.nordaza.ads.nativead.video.VideoNativeAdView;
import com.nordaza.ads.nativead.video.listener.VideoAdStateListener;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.AdListener;
import com.nordaza.ads.request.AdLoader;
import com.nordaza.ads.request.AdRequest;
import com.nordaza.ads.request.AdRequestTask;
import com.nordaza.ads.request.AdResourceLoader;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.JsonAdResponse;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.request.ResourceCallback;
import com.nordaza.ads.request.ResourceInfo;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.download.DownloadCallback;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.download.ResourceDownloadRequest;
import com.nordaza.ads.download.ApkDownloadRequest;

import java.io.File;

/**
 * 视频广告控制器
 *
 */
public class VideoNativeAdController  extends BaseAdController implements DownloadCallback, AdListener,VideoAdStateListener {

    /**
     * Package-visible so the states can call resumeVideo and pauseVideo on it directly.
     */
    protected VideoNativeAdView adView;

    /** 视频广告对应的Ad数据 */
    private AdBean adBean;

    /** 视频广告请求Response数据 */
    private JsonAdResponse adResponse;

    private VideoNativeAdListener listener;

    private boolean impressionReported = false;

    private BitmapLruCache imageCache;

    /** 是否正在播放 */
    private boolean playing = false;

    private VideoNativeAd videoNativeAd;

    private StateMachine eventStateMachine;

    /** 上报错误次数 */
    private int errorCount = 0;

    /** 是否自动播放 */
    private boolean autoPlay = true;

    private String videoUrl;
    /** 是否自动播放（由 VideoNativeAd 设置） */
    private boolean autoPlayEnabled = false;



    /**
     * The Ad must be a VideoNativeAd, or the cast throws. The state machine starts in idle.
     */
    public VideoNativeAdController(Ad ad) {
        super(ad);
        videoNativeAd = (VideoNativeAd)ad;
        imageCache = new BitmapLruCache();
        eventStateMachine = new StateMachine(this);
    }

    public void setListener(VideoNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * An ad counts as ready from the moment a response is stored until it expires.
     */
    public boolean isAdReady(){
        //进行超时判断
        if(isExpired()){
            return false;
        }
        return adResponse != null;
    }

    public void showAdView(){
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 预加载广告，主要下载广告物料
     */
    public void preLoadAd(){
        // Does nothing until onReceiveResponse has stored both the response and its first ad.
        AdBean adBean = getAdBean();
        if(adResponse == null || adBean == null){
            return;
        }
        LogUtil.info("VideoNativeAdController preLoadAd mAdResponse "+adResponse + " mobAdBean " +adBean);
        ResourceDownloadRequest.ResourceRequestBuilder builder = new ResourceDownloadRequest.ResourceRequestBuilder();
        // This controller is the callback, so results arrive in onDownloadSuccess and
        // onDownloadFailed.
        builder.setCallback(this)
               .setAdType(AdType.NATIVE_AD_VIDEO)
               .setCacheDir(FileUtils.getSspRootPath())
               //缓存媒体Logo
               .addPictureUrl(adBean.logoUrl);

        if(!TextUtils.isEmpty(adBean.icon)){
            //缓存媒体Icon
            builder.addPictureUrl(adBean.icon);
        }
        if(adBean.videos != null && adBean.videos.size() > 0){
            // Only the first video is preloaded. Its path is fetched as the cover image and its
            // url as the resource zip.
            ResourceInfo videoResourceInfo = adBean.videos.get(0);
            if(!TextUtils.isEmpty(videoResourceInfo.path)){
                //缓存视频封面图片
                builder.addPictureUrl(videoResourceInfo.path);
            }

            //下载视频资源Zip
            builder.addZipUrl(videoResourceInfo.url);

        }
        final ResourceDownloadRequest request = builder.build();
        request.execute();
    }

    public void notifyPreloadDone(){
        LogUtil.info("AdController preloadDone ");
        // Without a listener nothing is cached and no one is notified.
        if (listener != null) {
            cacheImages(null);
            listener.onReceiveAd(videoNativeAd);
        }
    }

    public void onPreloadDone(AdResource resource) {
        LogUtil.info("AdController preloadDone " + resource);
        // Without a listener nothing is cached and no one is notified.
        if (listener != null) {
            cacheImages(resource);
            listener.onReceiveAd(videoNativeAd);
        }
    }

    /**
     * Caches the logo, icon and video shot under each url's hashCode as a string, the same key
     * that getLogo, getIcon and getVideoShot look up. Without a resource, the path is root +
     * separator + hashCode + ".png"; a hashCode of 123 gives <root>/123.png. Missing files are
     * only logged.
     */
    private void cacheImages(AdResource resource){
        // Serializes cache writes on this controller.
        synchronized (this) {
            Bitmap bitmap = null;
            String logoUrl = getLogoUrl();
            if(!TextUtils.isEmpty(logoUrl)){
                String imagePath = null;
                if(resource == null){
                    imagePath = FileUtils.getSspRootPath() + File.separator + logoUrl.hashCode() + ".png";
                }else{
                    imagePath = resource.getFilePath(logoUrl);
                }

                if (!TextUtils.isEmpty(imagePath) && FileUtils.fileExists(imagePath)) {
                    bitmap = BitmapLoader.decodeSampledBitmap(imagePath, -1, -1);
                    imageCache.putBitmap(String.valueOf(logoUrl.hashCode()), bitmap);
                } else {
                    LogUtil.info("getDrawable image:" + imagePath + " not existed, you maybe execute disableImageResourcePreload()");
                }
            }

            String iconUrl = getIconUrl();
            if(!TextUtils.isEmpty(iconUrl)){
                String imagePath = null;
                if(resource == null){
                    imagePath = FileUtils.getSspRootPath() + File.separator + iconUrl.hashCode() + ".png";
                }else{
                    imagePath = resource.getFilePath(iconUrl);
                }

                if (!TextUtils.isEmpty(imagePath) && FileUtils.fileExists(imagePath)) {
                    bitmap = BitmapLoader.decodeSampledBitmap(imagePath, -1, -1);
                    imageCache.putBitmap(String.valueOf(iconUrl.hashCode()), bitmap);
                } else {
                    LogUtil.info("getDrawable image:" + imagePath + " not existed, you maybe execute disableImageResourcePreload()");
                }
            }

            String videoShotUrl = getVideoShotUrl();
            if(!TextUtils.isEmpty(videoShotUrl)){
                String imagePath = null;
                if(resource == null){
                    imagePath = FileUtils.getSspRootPath() + File.separator + videoShotUrl.hashCode() + ".png";
                }else{
                    imagePath = resource.getFilePath(videoShotUrl);
                }

                if (!TextUtils.isEmpty(imagePath) && FileUtils.fileExists(imagePath)) {
                    bitmap = BitmapLoader.decodeSampledBitmap(imagePath, -1, -1);
                    imageCache.putBitmap(String.valueOf(videoShotUrl.hashCode()), bitmap);
                } else {
                    LogUtil.info("getDrawable image:" + imagePath + " not existed, you maybe execute disableImageResourcePreload()");
                }
            }
        }
    }

    /**
     * 获取视频title
     */
    public String getTitle() throws VideoNativeAdException {
        // Throws until a response with an ad has been stored.
        if (adResponse == null || getAdBean() == null) {
            throw new VideoNativeAdException("VideoNativeAd title not found");
        }

        return getAdBean().title;
    }

    /**
     * 获取视频描述
     */
    public String getDescription() throws VideoNativeAdException {
        if (adResponse == null || getAdBean() == null) {
            throw new VideoNativeAdException("VideoNativeAd description not found");
        }
        return getAdBean().description;
    }

    /**
     * 获取视频信息流 ICON
     */
    public VideoNativeAd.Image getIcon() throws VideoNativeAdException {
        if (adResponse == null || getAdBean() == null) {
            throw new VideoNativeAdException("VideoNativeAd Icon not found");
        }

        Drawable drawable = null;
        Bitmap bitmap = null;
        // Looks up the key cacheImages used. A miss returns an image holding only the url.
        if(imageCache != null){
            bitmap = imageCache.getBitmap(String.valueOf(getAdBean().icon.hashCode()));
        }
        if (bitmap != null) {
            String iconUrl = getAdBean().icon;
            drawable = new BitmapDrawable(bitmap);
            return new NativeImage(iconUrl, drawable);
        }else{
            return new NativeImage(getAdBean().icon);
        }
    }
    private String getIconUrl(){
        if(adResponse == null || getAdBean() == null){
            return null;
        }
        return getAdBean().icon;
    }

    /**
     * 获取视频信息流 视频第一帧预览图
     */
    public VideoNativeAd.Image getVideoShot() throws VideoNativeAdException {
        // Requires a non-null first video. The cached bitmap is keyed by the hash of that video's
        // path.
        if (adResponse == null || getAdBean() == null || getAdBean().videos.size() <= 0 || getAdBean().videos.get(0) == null) {
            throw new VideoNativeAdException("VideoNativeAd video shot not found");
        }
        Drawable drawable = null;
        Bitmap bitmap = null;
        if(imageCache != null){
            bitmap = imageCache.getBitmap(String.valueOf(getAdBean().videos.get(0).path.hashCode()));
        }
        if (bitmap != null) {
            String url = getAdBean().videos.get(0).path;
            drawable = new BitmapDrawable(bitmap);
            return new NativeImage(url, drawable);
        }else{
            return new NativeImage(getAdBean().videos.get(0).path);
        }
    }
    private String getVideoShotUrl(){
        if(adResponse == null || getAdBean() == null ){
            return null;
        }
        if(getAdBean().videos.size() > 0){
            ResourceInfo resourceInfo = getAdBean().videos.get(0);
            if(resourceInfo != null){
                return resourceInfo.path;
            }
        }
        return null;
    }
    /**
     * The first video's url, which is resolved as a file inside the unpacked resource.
     */
    private String getVideoEntry(){
        if(adResponse == null || getAdBean() == null){
            return null;
        }
        if(getAdBean().videos.size() > 0){
            ResourceInfo resourceInfo = getAdBean().videos.get(0);
            if(resourceInfo != null){
                return resourceInfo.url;
            }
        }
        return null;
    }

    /**
     * 获取视频地址
     */
    public String getVideoUrl() throws VideoNativeAdException {
        // These checks pass before the unzip finishes, and then videoUrl is still null. Only a
        // successful unzip sets it.
        if (adResponse == null || getAdBean() == null || getAdBean().videos.size() <= 0 || getAdBean().videos.get(0) == null) {
            throw new VideoNativeAdException("VideoNativeAd video not found");
        }
        return videoUrl;
    }

    /**
     * 获取媒体 LOGO
     */
    public VideoNativeAd.Image getLogo() throws VideoNativeAdException {
        if (adResponse == null || getAdBean() == null) {
            throw new VideoNativeAdException("VideoNativeAd Logo not found");
        }

        Drawable drawable = null;
        Bitmap bitmap = null;
        if(imageCache != null){
            bitmap = imageCache.getBitmap(String.valueOf(getAdBean().logoUrl.hashCode()));
        }
        if (bitmap != null) {
            String url = getAdBean().logoUrl;
            drawable = new BitmapDrawable(bitmap);
            return new NativeImage(url, drawable);
        }else{
            return new NativeImage(getAdBean().logoUrl);
        }
    }
    private String getLogoUrl(){
        if(adResponse == null || getAdBean() == null ){
            return null;
        }
        return getAdBean().logoUrl;
    }

    /**
     * 获取下载按钮文案
     */
    public String getButtonContent() throws VideoNativeAdException {
        if (adResponse == null || getAdBean() == null) {
            throw new VideoNativeAdException("VideoNativeAd buttonContent not found");
        }
        return getAdBean().buttonText;
    }

    /**
     * 隐藏广告展示View
     */
    public void hideAdView() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }


    /**
     * 请求广告
     */
    public void loadAd() {
        // The slot id is the third "-"-separated part of the unit id, so "x-y-42" gives 42. Fewer
        // than three parts, or a non-number, fails with error -1 and sends no request.
        String[] unitIdParts = ad.getAdUnitID().split("-");
        int slotId;
        try {
            slotId = Integer.parseInt(unitIdParts[2]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            LogUtil.error("VideoNativeAd adUnitID maybe not right, request failed.");
            onRequestFailed(null, -1);
            return;
        }
        AdLoader loader = buildRequest(this);
        AdRequestTask requestTask = new AdRequestTask(AppUtils.appContext, slotId, loader);
        requestTask.execute();
    }

    public AdLoader buildRequest(AdListener listener) {
        AdLoader.Builder builder = new AdLoader.Builder(AppUtils.appContext);
        builder.setListener(listener);
        builder.setRequest(createAdSpec());
        return builder.build();
    }

    /**
     * 创建一个广告请求对象
     */
    public AdRequest createAdSpec() {
        // The request takes its type and size from the Ad.
        AdRequest request = new AdRequest(AppUtils.appContext);
        request.setAdType(ad.getAdType());
        request.setAdWidth(ad.getAdWidth());
        request.setAdHeight(ad.getAdHeight());
        return request;
    }


    public void popResponse() {
        // A stored, unexpired response is replayed. Moving to the request state first lets
        // onReceiveResponse's event 4 start a new preload. Otherwise, event 2 in idle starts a
        // fresh load.
        if (adResponse == null || isExpired()) {
            eventStateMachine.toIdle();
            dispatchEvent((byte) 2, null);
        } else {
            LogUtil.info("popResponse!");
            eventStateMachine.toRequestAd();
            onReceiveResponse(adResponse);
        }

    }

    public AdBean getAdBean(){
        return adBean;
    }

    /**
     * 设置广告展示View用来进行展示
     */
    public void setAdView(VideoNativeAdView adView) {
        this.adView = adView;
        if (this.adView != null) {
            this.adView.setNativeAdInnerListener(this);
            this.adView.setOnClickListener(adView);
        } else {
            LogUtil.error("NativeAdView maybe is null");
        }
    }
    /**
     * 广告过期判断  服务器返回为0时,广告不过期
     *
     * @return true 过期     false 没过期
     */
    public boolean isExpired() {
        boolean expired = false;
        if (adResponse != null) {
            AdBean ad = getAdBean();
            if (ad != null) {
                LogUtil.info(" ad.expired  " + ad.expireTime + "  adResponse.createTime " + adResponse.createTime);
                // expireTime is in minutes; 0 or less never expires. For example, 30 gives
                // 30*60*1000 = 1,800,000 ms after createTime.
                if (ad.expireTime > 0 && (System.currentTimeMillis() - adResponse.createTime) > ad.expireTime * 60 * 1000) {
                    expired = true;
                    LogUtil.info("广告过期了");
                }
            }
        }
        return expired;
    }



    /*-----------------------------------------------AdListener--------------------------------------*/

    @Override
    public void onRequestFailed(AdLoader loader, int error) {
        // The listener is told before the state receives event 3.
        if(listener != null){
            listener.onFailed(videoNativeAd,error);
        }
        dispatchEvent((byte) 3, null);
    }

    @Override
    public void onReceiveResponse(AdResponse response) {
        LogUtil.info("VideoNativeAdController onReceiveResponse");
        // A null response reports -1 and leaves the state unchanged.
        if(response == null){
            if (listener != null) {
                listener.onFailed(videoNativeAd,-1);
            }
            LogUtil.error("onReceiveResponse is null." );
            return;
        }

        // Only the default status dispatches event 3. Statuses 1 and 2 report 201 and 202 and
        // leave the state unchanged.
        if (response.getAds().size() <= 0) {
            switch (response.getStatus()) {
                //服务器无广告可返回
                case 1:
                    if (listener != null) {
                        listener.onFailed(videoNativeAd, 201);
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onFailed(videoNativeAd, 202);
                    }
                    break;
                default:
                    if (listener != null) {
                        listener.onFailed(videoNativeAd, 2);
                    }
                    dispatchEvent((byte) 3, null);
                    break;
            }
        } else {
            // The cast requires a JsonAdResponse. Response and first ad are stored before event 4,
            // so the request state's preLoadAd sees them.
            this.adResponse = (JsonAdResponse) response;
            this.adBean = (AdBean)response.getFirstAd();
            dispatchEvent((byte) 4, null);
        }
    }



    /*---------------------------------------StateMachine-------------------------------------------*/

    /**
     * 事件处理
     * @param cmd
     * @param data
     */
    public void dispatchEvent(byte cmd, Object data) {
        // Normally already set by the constructor.
        if(eventStateMachine == null){
            eventStateMachine = new StateMachine(this);
        }
        eventStateMachine.dispatchEvent(cmd, data);
    }

    @Override
    public void performClick() {
        LogUtil.info("VideoNativeAdView onClickAd");
        // Clicks before a load are dropped, so the states can read adBean without a null check.
        if (adBean == null) {
            LogUtil.error("VideoNativeAd not loaded, click ignored.");
            return;
        }
        // The state handles the click before the impression and listener callbacks run.
        // reportFirstImpression then makes sure an impression is sent if playback never reported
        // one.
        dispatchEvent((byte) 7, getClickUrl());
        reportFirstImpression();
        if(listener != null){
            listener.onClickAd(videoNativeAd);
        }
        reportClick();
    }

    /**
     * 上报点击
     */
    protected void reportClick(){
        // adResponse is non-null here because performClick returns when adBean is null, and both
        // are set together. Only click type 1 sends the empty-click report.
        if(adResponse.getFirstAd().clickType == 1){
            new ReportTask(adResponse).reportEmptyClick();
        }
    }

    @Override
    public void onAdViewDetached() {
        // Event 29 lets the playing state pause the video before the machine is forced to idle.
        dispatchEvent((byte) 29, null);
        eventStateMachine.toIdle();
    }

    @Override
    public void onAdViewAttached() {
        // Attaching goes straight to display from any state, without an event.
        toDisplayState();
    }

    @Override
    public void onPlaybackCompleted() {
        // Completion counts as the impression if none has been reported yet.
        dispatchEvent((byte) 22, null);
        reportFirstImpression();
        playing = false;
    }

    @Override
    public void onPlayButtonClicked() {
        dispatchEvent((byte) 26, null);
        // playing is set even when the current state ignores event 26.
        playing = true;
    }

    @Override
    public void onAdViewVisible() {
        // With auto play, every visibility change to visible sends play. Otherwise play resumes
        // only if the video was playing when it became invisible, since onAdViewInvisible does not
        // clear playing.
        if(autoPlayEnabled){
            dispatchEvent((byte) 26, null);
            playing = true;
        }else{
            if(!playing){
                return;
            }
            dispatchEvent((byte) 26, null);
            playing = true;
        }
    }

    @Override
    public void onAdViewInvisible() {
        dispatchEvent((byte) 29, null);
    }

    void reportFirstImpression() {
        if (!impressionReported) {
            LogUtil.info("VideoNativeAdView First Impression");

            // 15 is used only when videoNativeAd is null. The flag makes this report and
            // onDisplayAd happen once per controller.
            int onShowReportTime = 15;
            if(videoNativeAd != null){
                onShowReportTime = videoNativeAd.getPlayTime();
            }
            new ReportTask(adResponse).reportVideoAndImage(onShowReportTime);

            impressionReported = true;
            if(listener != null){
                listener.onDisplayAd(videoNativeAd);
            }
        }
    }

    private void toDisplayState() {
        eventStateMachine.toDisplay();
    }
    /*-------------------------------------DownloadCallback-----------------------------------------*/

    @Override
    public void onDownloadFailed(AdResource resource) {
        // A failed download reaches the receive state as event 10.
        dispatchEvent((byte) 10, resource);
    }

    @Override
    public void onDownloadSuccess(AdResource resource) {
        // Request type 100 is the APK. Any other type is treated as an ad resource zip and
        // unpacked.
        if(resource.getRequestType() != 100){
            unzipAdResource(resource);
        }else{
            // APK下载
            if(getApkPath() == null){
                LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                return;
            }
            String path = getApkPath();
            LogUtil.info("install apk " + path);
            installApk(path);
            // The state moves to install only after installApk has been called.
            eventStateMachine.toInstall();
        }
    }

    /**
     * 广告资源解压
     */
    private void unzipAdResource(AdResource resource){

        LogUtil.info("下载视频广告资源 zip 成功 ");

        if(getAdBean() != null){
            AdResourceLoader.Builder  builder = new AdResourceLoader.Builder();
            builder.setAdData(getAdBean())
                   .setCache(resource)
                   .setAdType(AdType.NATIVE_AD_VIDEO)
                   .setSalt(adResponse.getAdKey())
                   .setCallback(new ResourceCallback(){

                       @Override
                       public void onSuccess(AdResource resource) {
                           //执行影响状态机的操作
                           LogUtil.info("dealReceiveAdResourceZip onUnzipAdResSuccess ");
                           videoUrl = "file://"+resource.getFilePath(getVideoEntry());
                           // Event 5 with the resource makes the receive state call onPreloadDone.
                           dispatchEvent((byte) 5, resource);
                       }

                       @Override
                       public void onFailure(AdResource resource) {
                            LogUtil.error("dealReceiveAdResourceZip onUnzipAdResFail ");
                           dispatchEvent((byte) 10, resource);
                       }
                   });
                   AdResourceLoader adResourceLoader = builder.build();
                   adResourceLoader.start();
            LogUtil.info("start unzipAdResRequest");
        }
    }

    /**
     * Returns null without a response, an ad or a download url. The path is the apk root, a
     * separator, the hashCode of the first download url, then "安装包.apk"; a hashCode of -42 gives
     * <root>/-42安装包.apk. The same url always maps to the same file, so a finished download is
     * found again.
     */
    public String getApkPath(){
        if(adResponse == null || getAdBean() == null || getAdBean().downloadUrls.size() <= 0){
            LogUtil.error("getClickUrlSaveFilePath error");
            return null;
        }
        String clickUrl = getAdBean().downloadUrls.get(0);

        StringBuilder sb = new StringBuilder();
        sb.append(FileUtils.getApkRootPath()).append(File.separator).append(clickUrl.hashCode()).append("安装包").append(".apk");
        return sb.toString();
    }

    @Override
    public void onNotify(int info, Object data) {
        LogUtil.info("onNotify -- + " + info);
        // Only info 3, a finished install, is handled. data must be the package name as a String.
        if(info == 3){
            //apk安装成功
            dispatchEvent((byte) 8, data);
            reportInstalled((String) data);
            refreshState();
        }
    }

    private void reportInstalled(String packageName){
        // Only an install of the ad's own package, deepUrl, is reported.
        if(packageName != null && adBean != null && packageName.equals(adBean.deepUrl)){
            new ReportTask(adResponse).reportInstall();
        }
    }

    public AdResponse getAdResponse(){
        return adResponse;
    }

    /**
     * Downloads the first download url to getApkPath, or installs the file if it already exists. A
     * download already running for that url only shows a toast and leaves the ad state as is.
     */
    public void handleClick() {
        if (getApkPath() == null) {
            LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
            return;
        }

        String clickUrl = getClickUrl();
        if (TextUtils.isEmpty(clickUrl)) {
            LogUtil.error("download apk url is empty.");
            return;
        }
        if (DownloadManager.getInstance().isUrlDownloading(clickUrl)) {
            AppUtils.showToast(AppUtils.appContext, "正在下载中");
            return;
        }
        String apkPath = getApkPath();
        if (FileUtils.fileExists(apkPath)) {
            installApk(apkPath);
        } else {
            if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                if (TextUtils.isEmpty(clickUrl)) {
                    LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
                    return;
                }
                ApkDownloadRequest.ApkRequestBuilder builder = new ApkDownloadRequest.ApkRequestBuilder(AppUtils.appContext);
                builder.setUrl(clickUrl);
                builder.setListener(this);
                builder.build().start();
            }
            // Reset runs with or without a network, but not when an existing file was installed.
            resetAdState();
        }
    }
    /**
     * 获取信息流视频点击地址
     * @return Ad点击地址
     */
    public String getClickUrl(){
        // Reads the same first download url that getApkPath hashes, so the download and the apk
        // path stay paired.
        if(adResponse == null || adResponse.getFirstAd() == null || adResponse.getFirstAd().downloadUrls.size() <= 0){
            LogUtil.error("getClickUrl error");
            return null;
        }
        return adResponse.getFirstAd().downloadUrls.get(0);
    }

    public void onPreloadFailed() {
        LogUtil.info("AdController preloadFailed");
        if (listener != null) {
            // Preload failure is reported with code 2.
            listener.onFailed(videoNativeAd, 2);
        }
    }

    /**
     * Read by onAdViewVisible; defaults to false.
     */
    public void setAutoPlayEnabled(boolean autoPlayEnabled){
        this.autoPlayEnabled = autoPlayEnabled;
    }
}
