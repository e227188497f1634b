/*
 * Runs one in-stream ad from request through playback and click handling. It is the callback
 * target for the ad loader, the resource, image and APK downloads, the media player and the ad
 * view. Byte commands go through executeCommand to a StateContext, whose states call back into
 * requestAd, startResourceDownloads and notifyLoadSuccess. A typical load runs like this: play
 * clears an invalid adResponse and sends 2, the idle state calls requestAd, onReceiveResponse
 * stores the first ad and sends 4, the loading state turns that into 27 to start downloads, and a
 * successful unzip sends 5. adResponse, videoAd and adConsumed are the shared state these steps
 * read.
 */
package com.nordaza.ads.instreamad.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.ad.BaseAdController;
import com.nordaza.ads.commonlib.callback.CloseListener;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;
import com.nordaza.ads.instreamad.listener.VideoClickListener;
import com.nordaza.ads.instreamad.view.ShowAdView;
import com.nordaza.ads.request.AdListener;
import com.nordaza.ads.request.AdLoader;
import com.nordaza.ads.request.AdRequest;
import com.nordaza.ads.request.AdResourceLoader;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.FailedReportStore;
import com.nordaza.ads.request.NewReportProvider;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.request.ResourceCallback;
import com.nordaza.ads.request.VideoAdBean;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.download.ApkDownloadRequest;
import com.nordaza.ads.download.DownloadCallback;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.download.ImageDownloadCallback;
import com.nordaza.ads.download.ImageDownloadResult;
import com.nordaza.ads.download.ImageDownloadTask;
import com.nordaza.ads.download.ResourceDownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面跳转、播放、安装等逻辑处理
 * 
 */
public class InStreamAdController extends BaseAdController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                                                         DownloadCallback, ImageDownloadCallback, AdListener, CloseListener, VideoClickListener
{
    /** 广告返回的数据，返回可能有多个素材，目前取第一个 */
    NewReportProvider adResponse = null;
    
    /** 视频广告对象，由广告返回的数据转换 */
    VideoAdBean videoAd = null;
    
    /** 视频 广告界面 对象定义*/
    public ShowAdView adView;
    
    /**
     * The owning ad, whose unit ID getAdSlotId reads.
     */
    InStreamAd inStreamAd = null;
    
    public Context context;
    
    Activity activity = null;
    
    /**
     * Set by onVisibilityChanged: false after 23, true after 24.
     */
    boolean resumed = true;
    
    /**
     * Lets reportInstallOnce report at most once until resetState clears it.
     */
    private boolean installTriggered = false;
    
    /**
     * Set when playback completes or errors, and cleared by a new response. While it is set,
     * isAdValid is false and requestShow does nothing.
     */
    private boolean adConsumed = false;
    
    /**
     * The response's ad key, mixed into the scaled-video path in deleteScaledVideo.
     */
    private String requestId = null;
    
    private StateContext stateController;
    
    private InStreamAdListener listener;
    
    /**
     * Reset on each new response, so reportPlayTime sends one report per ad.
     */
    private boolean playTimeReported = false;
    
    /**
     * Path of the last APK handed to install, taken either from a complete local file or from a
     * finished download.
     */
    private String apkPath;
    
    /**
     * Expiry length in milliseconds; for example, 5 minutes gives 300000. isExpired computes its
     * own value from the ad rather than reading this.
     */
    long expireMillis = 0;
    
    /**
     * Local time the response arrived; isExpired uses the response's own createTime, not this
     * field.
     */
    long createTime = 0;
    
    Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private AdLoader adRequest = null;

    public InStreamAdController(Context context, InStreamAd inStreamAd)
    {
        super(inStreamAd);
        this.inStreamAd = inStreamAd;
        this.apkPath = "";
        // Only the application context is kept; the activity is supplied separately through
        // setActivity.
        this.context = context.getApplicationContext();

        // The StateContext receives this controller, which its states read back through
        // getController.
        stateController = new StateContext(this);
    }
    
    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }
    
    public void setListener(InStreamAdListener listener)
    {
        this.listener = listener;
    }
    
    public void setAdView(ShowAdView adView)
    {
        // Requires a non-null view; the controller registers itself for the view's playback and
        // click callbacks.
        this.adView = adView;
        this.adView.setListeners(this);
        this.adView.setVideoViewClickListener(this);
    }
    
    /**
     * 从接收到的广告中获取VideoAd
     */
    VideoAdBean getCurrentVideoAd()
    {
        // Returns videoAd only while a response is held. After play clears adResponse this yields
        // null, even though videoAd is still set.
        if (adResponse == null)
        {
            LogUtil.error("getCurrentVideoAdBean mCurAdResponse is null");
            return null;
        }
        // TODO 这边只取了第一个
        return videoAd;
    }
    
    void onAppInstalled(String packageName)
    {
        if (getCurrentVideoAd() != null && packageName.equals(getCurrentVideoAd().packageName.replace("open://", "")))
        {
            new ReportTask(adResponse).reportInstall();
            if(null != activity){
                AppUtils.showToast(activity.getApplicationContext(), "安装成功");
            }
        }
    }

    void reportPlayTime()
    {
        // Sends the play time once per ad. It uses the view's play time, or 15 when there is no
        // view.
        if (!playTimeReported){
            int time = 15;
            if (adView != null){
                time = adView.getPlayTime();
            }
            new ReportTask(adResponse).reportVideoAndImage(time);
            playTimeReported = true;
        }
    }

    protected void resendFailedReports()
    {
        // Stored failed reports are loaded before ReportTask resends the last records, so the
        // resend can see them.
        FailedReportStore.getInstance().loadFailedReports();
        new ReportTask(null).reportLastRecords();
    }

    public void executeCommand(byte command)
    {
        // Logs the current state before forwarding; the state object decides what the command
        // does.
        LogUtil.info(stateController.currentState.toString() + " executeCommand " + command);
        stateController.sendEvent(command);
    }
    
    public AdRequest createRequest()
    {
        // setActivity must have been called first, since the request is built from the activity's
        // Application.
        AdRequest request = new AdRequest(activity.getApplication());
        request.setAdType(AdType.INSTREAM_AD);
        return request;

    }
    
    protected int getAdSlotId()
    {
        // Example: "c1-s2-42" yields 42. An empty ID, a wrong part count or a non-numeric third
        // part yields -1, which makes requestAd return without loading.
        int adSlotId = -1;
        
        // 初始化参数
        String adUnitID = inStreamAd.getAdUnitID();
        if (TextUtils.isEmpty(adUnitID))
        {
            LogUtil.error("adUnitID or appSecret is null");
            return -1;
        }
        
        String[] params = adUnitID.split("-");
        if (params.length != 3)
        {
            LogUtil.error("AdUnitID maybe not right");
            return -1;
        }
        try
        {
            adSlotId = Integer.parseInt(params[2]);
        } catch (NumberFormatException e)
        {
            LogUtil.error("AdUnitID maybe not right");
        }
        
        return adSlotId;
    }
    
    /**
     * 创建下载视频的任务
     */
    void startResourceDownload(final AdResponse adResponse)
    {
        LogUtil.info("startDownload ");
        List<String> zipUrls = collectVideoUrls(adResponse);
        // With no usable URL nothing is downloaded. When the response holds no ads at all,
        // collectVideoUrls has already reported 204 to the listener.
        if (zipUrls.isEmpty())
        {
            LogUtil.info("startDownloadZip no resource.");
            return;
        }
        
        List<String> picUrls = collectPictureUrls(adResponse);
        
        // Video, material and image URLs are downloaded as zip resources and the logo as a
        // picture. Results arrive through this controller's onDownloadSuccess and
        // onDownloadFailed.
        ResourceDownloadRequest request = new ResourceDownloadRequest.ResourceRequestBuilder()
                .addZipUrls(zipUrls).addPictureUrls(picUrls)
                .setAdType(AdType.INSTREAM_AD)
                .setCacheDir(FileUtils.getVideoRootPath())
                .setCallback(this).build();
        
        request.execute();
    }
    
    private List<String> collectVideoUrls(AdResponse adResponse)
    {
        List<String> list = new ArrayList<>();
        if (adResponse.getAds().size() > 0)
        {
            // Only the first ad is used. URLs are added in the order video, material, image,
            // skipping empty ones, so the list holds zero to three entries.
            VideoAdBean firstAd = (VideoAdBean) adResponse.getAds().get(0);
            if(!TextUtils.isEmpty(firstAd.videoUrl)){
                list.add(firstAd.videoUrl);
            }
            if(!TextUtils.isEmpty(firstAd.materialUrl)){
                list.add(firstAd.materialUrl);
            }
            if(!TextUtils.isEmpty(firstAd.imageUrl)){
                list.add(firstAd.imageUrl);
            }
        }
        else
        {
            LogUtil.info("startDownloadZip no videoAds!! ");
            if (listener != null){
                listener.onLoadFailed(204);
            }
        }
        return list;
    }
    
    private List<String> collectPictureUrls(AdResponse adResponse)
    {
        List<String> list = new ArrayList<>();
        if (adResponse.getAds().size() > 0)
        {
            VideoAdBean firstAd = (VideoAdBean) adResponse.getAds().get(0);
            // Logo position 9 means the ad has no logo, so no logo is downloaded.
            if(firstAd.logoPosition != 9){ // 当为无logo时，不需要下载
                if(!TextUtils.isEmpty(firstAd.logoUrl)){
                    list.add(firstAd.logoUrl);
                }
            }else{
                LogUtil.info("无需下载logo ");
            }
        }
        else
        {
            LogUtil.info("startDownloadPictures no picture!! ");
        }
        return list;
    }
    
    /**
     * 创建下载视频截图的任务
     */
    void startPictureDownload(final AdResponse adResponse)
    {
        // The preview picture is fetched apart from the zip download; its result goes to
        // onImageDownloaded or onImageFailed.
        String previewImageUrl = getPictureUrl(adResponse);
        
        if (TextUtils.isEmpty(previewImageUrl))
        {
            LogUtil.error("startDownloadPicture no pictureUrl!! ");
            return;
        }
        
        ImageDownloadTask imageDownloadTask = new ImageDownloadTask.ImageTaskBuilder()
            .setUrl(previewImageUrl)
            .setDirectory(FileUtils.getVideoRootPath())
            .setCallback(this)
            .build();
        imageDownloadTask.start();
    }
    
    private String getPictureUrl(AdResponse adResponse)
    {
        String previewImageUrl = null;
        if (adResponse.getAds().size() > 0)
        {
            VideoAdBean firstAd = (VideoAdBean) adResponse.getAds().get(0);
            previewImageUrl = firstAd.pictureUrl;
        }
        else
        {
            LogUtil.error("startDownloadPicture no videoAds!! ");
        }
        return previewImageUrl;
    }
    
    /**
     * 获取下载的Apk的保存路径
     */
    public String getApkSavePath()
    {
        // Builds the APK root path, then the hash of the first click URL, a fixed suffix and
        // ".apk". String.hashCode can be negative, so the name may start with a minus sign.
        // Returns null when there is no ad or no click URL.
        if (videoAd != null && videoAd.clickUrls.size() > 0)
        {
            String join = FileUtils.getApkRootPath() + File.separator + videoAd.clickUrls.get(0).hashCode() + "安装包" + ".apk";
            return join;
        }
        LogUtil.error("getClickUrlSaveFilePath error");
        return null;
    }
    
    /**
     * 处理点击url,进行下载或者打开应用
     */
    void handleClickUrl(String clickUrl)
    {
        String packageName = getCurrentVideoAd().packageName.replace("open://", "") ;
        if (AppUtils.isPackageInstalled(AppUtils.appContext, packageName))
        {
            AppUtils.showToast(context, "应用已存在");
            if (adView != null)
            {
                adView.finishPlay();// 点击之后，贴片完成
            }
            reportInstallOnce();
            AppUtils.launchApp(AppUtils.appContext, packageName);
        }
        else
        {
            clickUrl = clickUrl.replace("download://", "");
            String path = FileUtils.findApkFile(clickUrl);
            
            // The order of checks matters. An active download wins over a file on disk, and only a
            // file that parses as an APK is installed. A file that does not parse is treated as
            // still downloading.
            if (DownloadManager.getInstance().isUrlDownloading(clickUrl))
            {
                AppUtils.showToast(AppUtils.appContext, "正在下载中");
                reportDownloadStart(); // 下载中就上报
            }
            else
            {
                if (path != null){
                    if (AppUtils.isApkParsable(AppUtils.appContext, path))
                    {
                        reportDownloadStart(); // 有安装包走这个，并且是完整的,
                                               // 上报下载开始
                        this.apkPath = path;
                        AppUtils.installApk(activity, this.apkPath);
                    }
                    else
                    {
                        LogUtil.info("已经存在安装文件，但是文件并不完整，apk正在下载中");
                        AppUtils.showToast(AppUtils.appContext, "正在下载中");
                    }
                } else
                {
                    // A new download starts only when no file exists and the network is up; the
                    // finished APK then arrives through onDownloadSuccess.
                    if (NetworkUtils.isNetworkAvailable(AppUtils.appContext))
                    {
                        downloadApk(clickUrl);
                    } else
                    {
                        AppUtils.showToast(AppUtils.appContext, "当前网络不可用，请检查网络");
                    }
                }
            }
        }
    }
    
    private void reportDownloadStart()
    {
        // A download start is reported as a click.
        new ReportTask(adResponse).reportClick();
    }
    
    /**
     * 下载APK
     */
    void downloadApk(String clickUrl)
    {
        // The ad's downloadPrefix is passed as the download prefix, and completion returns to this
        // controller's download callbacks.
        String dir = getCurrentVideoAd().downloadPrefix;
        ApkDownloadRequest request = new ApkDownloadRequest.ApkRequestBuilder(context)
                .setUrl(clickUrl).setPrefix(dir).setListener(this)
                .build();
        request.start();
    }
    
    /**
     * 安装事件上报
     */
    private void reportInstallOnce()
    {
        if (installTriggered)
            return;
        
        installTriggered = true;
        new ReportTask(adResponse).reportStart();
    }

    public boolean isReadyToPlay()
    {
        // Ready only when a view is attached, an activity is set and the view is visible.
        if (adView != null && activity != null && adView.getVisibility() == View.VISIBLE)
        {
            LogUtil.info("is ReadyPlay!");
            return true;
        }
        LogUtil.info("is not ReadyPlay!");
        return false;
    }
    
    /**
     * 设置视频预展示图
     */
    private void setPrePicture(Bitmap bitmap)
    {
        VideoAdBean currentAd = getCurrentVideoAd();
        if(currentAd == null){
            LogUtil.error("setPrePicture getCurrentVideoAdBean is null.");
            return;
        }
        // BitmapFactory.decodeFile returns null for a file it cannot decode, and such a result
        // leaves the ad's picture unchanged.
        if(bitmap != null){
            currentAd.picture = bitmap;
            if(adView != null && bitmap != null){
                adView.setVideoPicture(currentAd.picture);
            }
        }
    }
    
    /**
     * 将播放的缩略视频删除
     */
    private void deleteScaledVideo()
    {
        try
        {
            VideoAdBean ad = getCurrentVideoAd();
            if (ad != null)
            {
                // The path is the video root, then SCALE, then the hash of videoUrl plus
                // requestId. For example, videoUrl "v.mp4" and key "k1" hash the string "v.mp4k1".
                // Any exception is printed and ignored, so finishing the ad continues.
                String path = FileUtils.getVideoRootPath() + File.separator + "SCALE" + File.separator + (ad.videoUrl+requestId).hashCode();
                FileUtils.deleteFile(path);
                LogUtil.info("删除了本次的视频" + path);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * 获取点击的处理事件
     */
    public CloseListener getCloseListener()
    {
        return InStreamAdController.this;
    }
    
    /**
     * 调用此方法进行贴片广告的播放
     */
    public void play()
    {
        // A valid ad in the idle state is replayed through onReceiveResponse, which moves it to
        // loading and runs its resource download again. A valid ad in any other state is left
        // alone.
        if (isAdValid())
        {
            // 可以直接播放的状态：处于Idle
            if (stateController.currentState == stateController.idleState)
            {
                stateController.toPreLoaded();
                onReceiveResponse(adResponse);
            }else{
                LogUtil.info("InStreamAd is already!");
            }
        }
        else
        {
            // 已使用或过期的广告不再保留，Idle 状态据此重新请求
            adResponse = null;
            stateController.toIdle();
            executeCommand((byte) 2);
        }
    }
    
    public boolean isAdValid()
    {
        // Valid means a response is held, it has not been consumed by completion or error, and it
        // has not expired.
        if (adResponse != null && !adConsumed && !isExpired())
        {
            return true;
        }
        LogUtil.info("you need to load a new ad.");
        return false;
    }
    
    private boolean isExpired()
    {
        boolean isExpired = false;
        if(adResponse != null){
            VideoAdBean ad = (VideoAdBean)adResponse.getFirstAd();
            if(ad != null){
                LogUtil.info(" ad.expired  " + ad.expireMinutes + "  adResponse.createTime "+adResponse.createTime);
                // Expiry applies only when expireMinutes is positive. For example, 5 minutes is
                // 300000 ms, so a response created 300001 ms ago is expired and one created 300000
                // ms ago is not.
                if(ad.expireMinutes > 0){
                    if((System.currentTimeMillis() - adResponse.createTime) > ad.expireMinutes * 60 * 1000){
                        isExpired = true;
                        LogUtil.info("广告过期了");
                    }
                }
            }
        }
        return isExpired;
    }
    
    public void requestShow()
    {
        if (!adConsumed)
        {
            // Command 1 is the show command; once the ad is consumed, the request is only logged.
            executeCommand((byte) 1);
        }
        else
        {
            LogUtil.info("this Splash has been used,or not loaded");
        }
    }
    
    public void startResourceDownloads()
    {
        // Both downloads run independently, and only the zip result moves the state forward.
        startPictureDownload(adResponse);
        startResourceDownload(adResponse);
    }
    
    public void notifyLoadSuccess()
    {
        if(listener !=null){
            listener.onLoadedSuccess();
        }
    }
    
    public void notifyAdFinished()
    {
        // Requires adView to be set. Clearing it lets InStreamAd.showAd attach a new view. The
        // owning ad then removes its view from the container before the state moves to suspended
        // and the scaled video file is deleted.
        adView.release();
        adView = null;
        
        ((InStreamAd)ad).release();
        stateController.changeState(stateController.suspendState);
        deleteScaledVideo();
        if(listener !=null){
            listener.onAdFinished();
        }
    }
    
    public void requestAd()
    {
        final int adSlotId = getAdSlotId();
        // -1 means the unit ID gave no slot, so no request is sent.
        if (adSlotId == -1)
        {
            return;
        }
        // createRequest needs the activity, and the result returns through onReceiveResponse or
        // onRequestFailed.
        this.adRequest = new AdLoader.Builder(context).setAdBlockKey(adSlotId).setListener(this).setRequest(createRequest()).build();
        adRequest.load();
    }
    
    @Override
    public void onNotify(int type, Object args)
    {
        // 3: 应用安装完成
        if (type == 3)
        {
            LogUtil.info("mCurState" + stateController.currentState + " onNotify NOTIFICATION_APP_INSTALL_DONE: " + args);
            // Passes the installed package to the current state as event 8, then launches the ad's
            // app if an ad is still held.
            stateController.sendEvent((byte) 8, args);
            LogUtil.info("COMMAND_LAUNCH_APP");
            if (getCurrentVideoAd() != null)
                AppUtils.launchApp(AppUtils.appContext, getCurrentVideoAd().packageName.replace("open://", ""));
        }
    }

    public void onCompletion(MediaPlayer mp)
    {
        // Sends 22 and reports play time once. Marking the ad consumed makes isAdValid force a new
        // request next time.
        executeCommand((byte) 22);
        reportPlayTime();
        adConsumed = true;
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so onCompletion is not called for it.
     * The ad is marked consumed and the owning ad removes its view from the container.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if(listener !=null){
            listener.onAdError(401);
        }
        adConsumed = true;
        
        ((InStreamAd)ad).release();
        return true;
    }


    
    @Override
    public void onImageFailed(ImageDownloadTask task)
    {
        LogUtil.error("视频预展示缩略图下载失败 " + task.getUrl());
    }
    
    @Override
    public void onImageDownloaded(ImageDownloadResult result)
    {
        LogUtil.info("预展示缩略图path " + result.getPath());
        // decodeFile may yield null, in which case setPrePicture keeps no picture.
        setPrePicture(BitmapFactory.decodeFile(result.getPath()));
    }
    
    // =================================================================================================
    // 下载资源和APK状态回调
    // =================================================================================================

    @Override
    public void onDownloadFailed(AdResource res)
    {
        // 102: 视频资源zip
        if (res.getRequestType() == 102)
        {
            LogUtil.info("下载视频资源失败");
            if (listener != null)
            {
                listener.onLoadFailed(400);
            }
        }
        else
        {
            LogUtil.info("下载apk失败");
        }
    }
    
    @Override
    public void onDownloadSuccess(AdResource res)
    {
        // Request type 102 is the video resource zip; every other type is handled as the APK
        // download.
        if (res.getRequestType() == 102)
        {
            dealZipResource(res);
        }
        else
        {
            dealApkResource(res);
        }
    }
    
    private void dealZipResource(AdResource res)
    {
        LogUtil.info("下载视频广告资源 zip 成功 ");
        // The unzip step is skipped if the response has been cleared since the download began.
        if (getCurrentVideoAd() != null)
        {
            AdResourceLoader unzipAdResReq = new AdResourceLoader.Builder()
                    .setAdData(getCurrentVideoAd()).setCache(res)
                    .setAdType(AdType.INSTREAM_AD)
                    .setSalt(adResponse.getAdKey())
                    .setCallback(new ResourceCallback()
                    {
                        @Override
                        public void onSuccess(AdResource result)
                        {
                            LogUtil.info("dealReceiveAdResourceZip onUnzipAdResSuccess ");
                            getCurrentVideoAd().resourceLocalPath = "file://" + result.getFilePath(getCurrentVideoAd().materialUrl);
                            getCurrentVideoAd().title = "file://" + result.getFilePath(getCurrentVideoAd().videoUrl);
                            executeCommand((byte) 5);
                        }
                        
                        @Override
                        public void onFailure(AdResource result)
                        {
                            LogUtil.error("dealReceiveAdResourceZip onUnzipAdResFail ");
                            if (listener != null)
                            {
                                listener.onLoadFailed(400);
                            }
                        }
                    }).build();
            unzipAdResReq.start();
            LogUtil.info("start unzipAdResRequest");
        }
    }
    
    private void dealApkResource(AdResource res)
    {
        String url = getCurrentVideoAd().clickUrls.get(0).replace("download://", "");
        if (!res.isCached())
        {
            new ReportTask(adResponse).reportDownload();
            LogUtil.info("报告下载成功 " + url);
        }
        apkPath = res.getFilePath(url);
        installApk(apkPath);
    }
    
    // =================================================================================================
    // 广告的下载请求回调
    // =================================================================================================

    @Override
    public void onRequestFailed(AdLoader loader, int responseCode)
    {
        // 广告请求失败处理
        LogUtil.info("AdRequest error " + responseCode);
        if (listener != null)
        {
            listener.onLoadFailed(204);
        }
    }
    
    @Override
    public void onReceiveResponse(AdResponse baseResponse)
    {
        // The response must be a NewReportProvider. Only its first ad is kept, and the consumed
        // and play-time flags are reset so the new ad can be played and reported.
        NewReportProvider response = (NewReportProvider)baseResponse;
        if(response.getAds().size() > 0){
            adResponse = response;
            requestId = adResponse.getAdKey();
            videoAd = (VideoAdBean) adResponse.getAds().get(0);
            ReportTask.startTime = System.currentTimeMillis();
            // Example: expireMinutes 10 gives 600000.
            expireMillis = getCurrentVideoAd().expireMinutes * 60 * 1000;
            createTime = System.currentTimeMillis();
            LogUtil.info("成功接收到广告，开始计算物料保质期 ："+expireMillis);
            // Moving to loading before sending 4 makes the loading state handle it. Because
            // adResponse is now set, that state starts the resource downloads.
            stateController.toLoading();
            executeCommand((byte) 4);
            adConsumed = false;
            playTimeReported = false;
        }else{
            LogUtil.info("接收到广告内容为空");
            // For an empty result, status 1 maps to 201, status 2 to 202, and status 0 or any
            // other value to 204.
            int errorCode = 204;
            switch (response.getStatus()) {
            case 0:
                LogUtil.info("response result code is 0, request resources success.");
                break;
            case 1:
                LogUtil.info("response result code is 1, bidding fail and return blank resources.");
                errorCode = 201;
                break;
            case 2:
                LogUtil.info("response result code is 2, bidding fail and back amount.");
                errorCode = 202;
                break;
            default:
                LogUtil.info("response result unknown.");
                break;
            }
            if (listener != null)
            {
                listener.onLoadFailed(errorCode);
            }
        }
    }
    
    // =================================================================================================
    // 视频播放回调
    // =================================================================================================
    @Override
    public void onTouchDown()
    {
        if(listener !=null){
            listener.onAdClick();
        }
        handleClick();
    }
    
    private void handleClick()
    {
        // Needs a held response. A click type of 1 adds an empty-click report after the play time
        // is sent.
        executeCommand((byte) 7);
        reportPlayTime();
        if(adResponse.getFirstAd().clickType == 1){
            new ReportTask(adResponse).reportEmptyClick();
        }
    }
    
    @Override
    public void onVideoPrepared()
    {
    }

    @Override
    public void onClose()
    {
    }
    
    // =================================================================================================
    // 当前界面状态将要发生变化时（按home键，或者回到界面操作）
    // =================================================================================================
    public void onVisibilityChanged(int appState)
    {
        // 23: 不可见, 24: 可见
        if (appState == 23)
        {
            resumed = false;
            executeCommand((byte) 23);
        }
        else if (appState == 24)
        {
            resumed = true;
            executeCommand((byte) 24);
        }
        
    }
    
    public void onPlayError()
    {
        // Reports the same error code as onError, but the ad is neither consumed nor released.
        if(listener !=null){
            listener.onAdError(401);
        }
    }

    /**
     * 下载或安装开始后，允许再次上报安装
     */
    void resetState()
    {
        // Lets reportInstallOnce report again.
        installTriggered = false;
    }
}
