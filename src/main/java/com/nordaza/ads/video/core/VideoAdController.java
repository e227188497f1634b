package com.nordaza.ads.video.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.nordaza.ads.commonlib.receiver.InstallReceiver;
import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.ad.BaseAdController;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.download.ApkDownloadRequest;
import com.nordaza.ads.download.ApkDownloadTask;
import com.nordaza.ads.download.DownloadCallback;
import com.nordaza.ads.download.ImageDownloadCallback;
import com.nordaza.ads.download.ImageDownloadResult;
import com.nordaza.ads.download.ImageDownloadTask;
import com.nordaza.ads.download.ResourceDownloadRequest;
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
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.api.WindowVideoAd;
import com.nordaza.ads.video.widget.VideoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One object serves as player, click, download, image, ad-request and VideoController listener, so
 * every callback lands here and shares the same flags and stored response.
 */
public class VideoAdController extends BaseAdController implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, DownloadCallback, ImageDownloadCallback, AdListener,
        VideoController {

    /**
     * Set through setVideoProperty; when it equals 1, showVideoTask refreshes progress and
     * switches the window to the bidding layout.
     */
    private int videoProperty = 1;
    /**
     * Must be set through setVideoWindow before skipVideo, startVideo, showVideoFrame or
     * onPlayFailed run, because those methods use it without a null check.
     */
    public VideoWindow videoWindow = null;

    /**
     * Holds the application context rather than the one passed to the constructor, so it does not
     * keep a single activity alive.
     */
    public Context context;
    /**
     * Set through setFullScreen; it decides whether finishing closes the full-screen activity or
     * removes the view, whether clearCachedResources uses the FULL or the SCALE folder, and which
     * tp code a click carries.
     */
    boolean fullScreen;
    boolean playable = true;
    /**
     * Filled on each non-empty response from the bean's expireMinutes; for example, 5 minutes
     * gives 300000 ms. isAdExpired measures age from the response's createTime rather than from
     * these fields.
     */
    long expireDuration = 0L;
    long receiveTime = 0L;
    /**
     * Set only by notifyAdReady in non-window mode, and cleared by notifyFinish outside full-video
     * mode.
     */
    boolean readyToPlay = false;

    private boolean screenRotatable = false;// 是否支持屏幕自动旋转

    /**
     * Receives every command through executeCommand; buildTypeParam compares its current state
     * with its playing state.
     */
    private StateMachine stateMachine;
    /**
     * When true, notifyAdReady reports a play error instead of marking the ad ready to play.
     */
    protected boolean windowMode = true;

    /**
     * Key from the last non-empty response. The key itself is passed as salt when unpacking, and
     * its value is appended to each URL when clearCachedResources rebuilds the cached file names.
     */
    private String adKey = null;
    VideoAd videoAd = null;

    /**
     * Registers with the shared event dispatcher for types 3, 4, 13 and 5, which onNotify maps to
     * commands. It registers the install and audio receivers only when they are not already
     * registered. The super call and setContext get the values as given, while the context field
     * keeps only the application context.
     */
    public VideoAdController(Context context, final VideoAd ad) {
        super(ad);
        setContext(context);
        this.context = context.getApplicationContext();

        stateMachine = new StateMachine(this);

        videoAd = ad;

        // 事件分发器注册
        AdEventDispatcher.getInstance().register(this, 3);
        AdEventDispatcher.getInstance().register(this, 4);
        AdEventDispatcher.getInstance().register(this, 13);
        AdEventDispatcher.getInstance().register(this, 5);

        if (!InstallReceiver.isRegistered()) {
            InstallReceiver.register(context);
        }

        if (!AudioReceiver.isRegistered()) {
            AudioReceiver.register(context);
        }

    }

    /**
     * Stores the value as it is; only the value 1 changes what showVideoTask does.
     */
    public void setVideoProperty(int autoPlay) {
        this.videoProperty = autoPlay;
        LogUtil.info("setVideoProperty " + autoPlay);
    }

    public int getVideoProperty() {
        return videoProperty;
    }

    /**
     * Wires this controller as the window's listener and as the video view's click listener; the
     * argument must not be null.
     */
    public void setVideoWindow(VideoWindow videoWindow) {
        this.videoWindow = videoWindow;
        this.videoWindow.setListeners(this);
        this.videoWindow.setVideoViewClickListener(this);
    }

    /**
     * Host activity, used for dialogs, finishing, orientation, request parameters and the landing
     * page. buildRequestParams, openLandingPage and onScaleClick use it without a null check.
     */
    Activity activity = null;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    VideoAdListener adListener = null;

    public void setAdListener(VideoAdListener listener) {
        adListener = listener;
    }

    public VideoAdListener getAdListener() {
        return adListener;
    }

    /**
     * Sets the skipped flag first, so that notifyFinish and reportPlayProgress treat the end as a
     * skip. It then hides the controls and loads the end page with the package name. Without a
     * current bean it stops after hiding the controls.
     */
    void skipVideo() {
        skipped = true;
        videoWindow.setControlsVisible(false);
        if (getCurrentAdBean() == null) {
            LogUtil.error("skip video getCurrentVideoAdBean is null.");
            return;
        }

        videoWindow.loadWebUrl(getCurrentAdBean().endPagePath, getCurrentAdBean().packageName);
    }

    /**
     * True from startVideo until notifyFinish; while it is true, the listener gets
     * onVideoAdFinished with the given reason instead of the skip or error callback.
     */
    boolean adPlaying = false;
    private boolean skipped = false;
    /**
     * Set in onVideoReady; reportPlayProgress reports an unskipped play only while this is still
     * false.
     */
    boolean videoLoaded = false;
    /**
     * Close reason that cancelAndClose passes on. It starts at 400 and is overwritten to 204 by
     * request failures, to 400 by resource download failures and to ERROR_PLAYING_VIDEO by player
     * errors.
     */
    int errorCode = 400;

    /**
     * Notifies the listener first, which in full-video mode also finishes the host activity.
     * Outside full-video mode it then closes the full-screen activity or removes the ad from its
     * parent layout. Last, it tells the ad that playback ended and deletes the cached files, which
     * clearCachedResources finds again by rebuilding their names from the current bean.
     */
    void finishVideo(int reason) {
        notifyFinish(reason);
        if (!isFullVideoMode()) {
            if (isFullScreen()) {
                videoAd.closeInFullActivity(activity);
            } else {
                videoAd.removeFromParentLayout(activity);
            }
        }
        videoAd.onPlayFinished();
        clearCachedResources();
    }

    /**
     * Chooses one listener callback: a playing ad finishes with the given reason, and a skipped ad
     * finishes with PLAYDONE_SKIPVIDEO. When neither applies, reason 402 still counts as finished
     * and any other reason goes to onPlayError. For example, with adPlaying and skipped both
     * false, reason 400 calls onPlayError(videoAd, 400).
     */
    private void notifyFinish(int reason) {
        // 视频结束，播放完成 其他回调到 onPlayError()
        LogUtil.info("finish " + reason + " isFullVideoMode " + isFullVideoMode() + " gVideoAdListener "
                + adListener);
        if (adListener != null) {
            if (adPlaying) {
                adListener.onVideoAdFinished(videoAd, reason);
            } else if (skipped) {
                // 跳过视频
                adListener.onVideoAdFinished(videoAd, VideoAdService.PLAYDONE_SKIPVIDEO);
            } else {
                if (reason == 402) {
                    adListener.onVideoAdFinished(videoAd, reason);
                } else {
                    adListener.onPlayError(videoAd, reason);
                }
            }
            adPlaying = false;
        }
        // Afterwards the skip flag is always reset. Full-video mode finishes the host activity
        // when there is one; every other mode clears the playing, ready and auto-play flags.
        if (!isFullVideoMode()) {
            readyToPlay = false;
            autoPlayPending = false;
        }
        skipped = false;
        if (isFullVideoMode()) {
            if (activity != null) {
                activity.finish();
            }
        } else {
            adPlaying = false;
            readyToPlay = false;
            autoPlayPending = false;
        }
    }

    /**
     * Only forwards the reason to the listener; the click reports themselves are sent by
     * onStatClick.
     */
    public void notifyClick(int reason) {
        LogUtil.info("notifyClick " + reason + " isFullVideoMode " + isFullVideoMode() + " gVideoAdListener "
                + adListener);
        if (adListener != null) {
            adListener.onClickAd(reason);
        }
    }

    /**
     * Follows the same order as finishVideo, but for a WindowVideoAd outside full-video mode it
     * closes the ad in the activity when full screen, or puts the video view back otherwise. Other
     * ad types are only notified and cleaned up.
     */
    private void finishWindowAd(int closeReason) {
        notifyFinish(closeReason);
        if (!isFullVideoMode() && videoAd instanceof WindowVideoAd) {
            if (isFullScreen()) {
                ((WindowVideoAd) videoAd).closeInActivity(activity);
            } else {
                ((WindowVideoAd) videoAd).restoreVideoView();
            }
        }
        videoAd.onPlayFinished();
        clearCachedResources();
    }

    boolean preloadFailed = false;

    /**
     * Shows the download notice dialog with this controller handling its buttons, then pauses
     * playback; it does nothing unless both an activity and a window exist.
     */
    private void showDownloadNotice() {
        if (activity != null && videoWindow != null) {
            videoWindow.showVideoDialog(activity, "", VideoDialog.NoticeType.DOWNLOAD_APP_NOTICE, this);
            videoWindow.pausePlayback();
        }
    }

    void onInstallFinished(String packageName) {
        if (packageName.equals(getCurrentAdBean().packageName.replace("open://", ""))) {
            new ReportTask(adResponse).reportInstall();
            if (activity != null) {
                // 仅仅用来展示安装成功
                android.widget.Toast.makeText(activity.getApplicationContext(), "安装成功",
                        android.widget.Toast.LENGTH_SHORT).show();
                finishVideo(VideoAdService.INSTALL_APK_DONE);
            }
        }
    }

    /**
     * Hides the controls and sets adPlaying before sending command 32 with the first click URL, so
     * the flag is already set when the state machine handles the command. The current bean needs
     * at least one click URL.
     */
    void startVideo() {
        videoWindow.setControlsVisible(false);
        adPlaying = true;
        LogUtil.info("getVideoProperty " + getVideoProperty());

        executeCommand((byte) 32, getCurrentAdBean().clickUrls.get(0));
    }

    /**
     * Loads the end page path written by unzipAdResources, passing the package name along.
     */
    void showVideoFrame() {
        videoWindow.loadWebUrl(getCurrentAdBean().endPagePath, getCurrentAdBean().packageName);
    }

    /**
     * Cancels the dialog only if the window currently holds one.
     */
    void cancelVideoDialog() {
        VideoDialog dialog = videoWindow.getVideoDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    // 播放接口
    protected void onVideoReady() {
        // Increments the shared counter in AppUtils and marks the video as loaded. It then queues
        // showVideoTask on the main thread, moves the state machine to playing and starts the
        // local video path written by unzipAdResources.
        AppUtils.counter++;
        videoLoaded = true;

        mainHandler.post(showVideoTask);

        stateMachine.setStatePlaying();
        videoWindow.playVideoUrl(getCurrentAdBean().resourceLocalPath);
    }

    /**
     * Reloads failed reports from the store and resends the last records, using a ReportTask built
     * with a null response.
     */
    protected void reportStart() {
        FailedReportStore.getInstance().loadFailedReports();
        new ReportTask(null).reportLastRecords();
    }

    void reportVideoStart() {
        new ReportTask(adResponse).reportVideoStart();
    }

    void reportVideoEnd() {
        new ReportTask(adResponse).reportEnd();
    }

    /**
     * Takes the play time from the window, or 15 when there is no window. A skip reports skip plus
     * image; otherwise only a playing ad whose video was never marked loaded reports video plus
     * image. For example, with skipped false, videoLoaded false, adPlaying true and a play time of
     * 8, it reports video and image with 8.
     */
    void reportPlayProgress() {
        int time = 15;
        if (videoWindow != null) {
            time = videoWindow.getPlayTime();
        }

        if (skipped) {
            new ReportTask(adResponse).reportSkipAndImage(time);
        } else if (!videoLoaded) {
            if (adPlaying) {
                new ReportTask(adResponse).reportVideoAndImage(time);
            }
        }
    }

    /**
     * Sends the same download-and-click report as reportDownloadStart.
     */
    void reportDownloadUrl(String apkUrl) {
        new ReportTask(adResponse).reportDownloadAndClick();
    }

    protected void reportLoadSuccess() {
        new ReportTask(adResponse).reportImpression();
    }

    /**
     * Loader from the last requestAd call; it stays null when the ad unit ID cannot be parsed.
     */
    private AdLoader adRequest = null;

    /**
     * Returns quietly when parseAdUnitId gives -1. Otherwise it builds a loader keyed by the
     * parsed number, with this controller as listener and the parameters from buildRequestParams,
     * and starts it. The outcome arrives in onReceiveResponse or onRequestFailed.
     */
    protected void requestAd() {
        int adUnitId = parseAdUnitId();
        if (adUnitId == -1) {
            return;
        }

        adRequest = new AdLoader.Builder(context).setAdBlockKey(adUnitId).setListener(this)
                .setRequest(buildRequestParams()).build();
        adRequest.load();
    }

    /**
     * The loader's own code is only logged; 204 is stored as the close reason before command 31 is
     * sent.
     */
    @Override
    public void onRequestFailed(final AdLoader loader, int errorCode) {
        LogUtil.info("AdRequest error " + errorCode);
        this.errorCode = 204;
        executeCommand((byte) 31);
    }

    /**
     * The response is cast to NewReportProvider without a check, so only that type is expected
     * here.
     */
    @Override
    public void onReceiveResponse(AdResponse response) {
        NewReportProvider adProvider = (NewReportProvider) response;

        // For an empty ad list the status chooses the listener error code: 1 gives BLANK_RESPONSE,
        // 2 gives BACK_AMOUNT_RESPONSE, and 0 or any other value keeps 204. The listener hears
        // that the load failed, command 62 is sent, and any earlier stored response stays in
        // place.
        if (adProvider.getAds().size() <= 0) {

            LogUtil.info("接收到广告内容为空");

            int errorCode = 204;
            switch (adProvider.getStatus()) {
            case 0:
                LogUtil.info("response result code is 0, request resources success.");
                break;

            case 1:
                LogUtil.info("response result code is 1, bidding fail and return blank resources.");
                errorCode = VideoAdService.BLANK_RESPONSE;
                break;

            case 2:
                LogUtil.info("response result code is 2, bidding fail and back amount.");
                errorCode = VideoAdService.BACK_AMOUNT_RESPONSE;
                break;

            default:
                LogUtil.info("response result unknown.");
                break;

            }

            if (adListener != null) {
                adListener.onLoadFailed(videoAd, errorCode);
            }
            executeCommand((byte) 62);
            return;
        }

        // Must be stored first, because getCurrentAdBean and every step after it read this field.
        adResponse = adProvider;

        adKey = adResponse.getAdKey();
        // 视频广告支持屏幕旋转属性配置
        screenRotatable = getCurrentAdBean().autoRotate;
        LogUtil.info("全屏是否旋转屏幕 " + screenRotatable);
        // Changes nothing unless the controller is full screen and the activity is a
        // VideoActivity.
        applyOrientation(screenRotatable);

        // Static field, so the start time is shared by every ReportTask created afterwards.
        ReportTask.startTime = System.currentTimeMillis();

        // The response goes to the state machine before the bean reaches the play window and
        // before the expiry fields are set.
        executeCommand((byte) 61, adProvider);

        if (videoWindow != null) {
            videoWindow.getVideoPlayWindow().setVideoAdBean(getCurrentAdBean());
        }

        // 计算过期时间
        expireDuration = getCurrentAdBean().expireMinutes * 60 * 1000;
        receiveTime = System.currentTimeMillis();

        LogUtil.info("成功接收到广告，开始计算物料保质期 ：" + expireDuration);
    }

    /**
     * Needs setActivity first, because the request is built from the activity's Application; only
     * the ad type is set here.
     */
    public AdRequest buildRequestParams() {

        AdRequest param = new AdRequest(activity.getApplication());
        param.setAdType(AdType.VIDEO_AD);

        return param;
    }

    /**
     * Expects exactly three dash-separated parts and reads the third as the slot number. For
     * example, "a-b-1234" gives 1234, while "a-b" or "a-b-c-d" gives -1. A non-numeric third part
     * leaves -1 after logging, and a null or empty ID also gives -1.
     */
    protected int parseAdUnitId() {
        int result = -1;
        String adUnitID = videoAd.getAdUnitID();
        if (TextUtils.isEmpty(adUnitID)) {
            LogUtil.error("adUnitID or appSecret is null");
            return -1;
        }

        // 从 AdUnitID上读取广告位ID
        String[] adArgs = adUnitID.split("-");
        if (adArgs.length != 3) {
            LogUtil.error("AdUnitID maybe not right");
            return -1;
        }

        try {
            result = Integer.parseInt(adArgs[2]);
        } catch (NumberFormatException e) {
            LogUtil.error("AdUnitID maybe not right");
        }

        return result;
    }

    // /////////////////////下载广告资源文件包
    void downloadAdResources(final AdResponse adProvider) {
        LogUtil.info("startDownload ");
        List<String> downUrls = collectDownloadUrls(adProvider);
        if (downUrls.isEmpty()) {
            LogUtil.info("startDownloadZip no resource.");
            return;
        }

        new ResourceDownloadRequest.ResourceRequestBuilder().addZipUrls(downUrls).addPictureUrls(collectLogoUrls(adProvider))
                .setCacheDir(FileUtils.getVideoRootPath()).setAdType(AdType.VIDEO_AD).setCallback(this).build().execute();
    }

    /**
     * Adds only non-empty URLs, in the order video, material, image, so the list holds zero to
     * three entries.
     */
    private List<String> collectDownloadUrls(AdResponse adProvider) {
        List<String> list = new ArrayList<String>();

        if (adProvider.getAds().size() > 0) {
            VideoAdBean bean = (VideoAdBean) adProvider.getAds().get(0);
            if (!TextUtils.isEmpty(bean.videoUrl)) {
                list.add(bean.videoUrl);
            }
            if (!TextUtils.isEmpty(bean.materialUrl)) {
                list.add(bean.materialUrl);
            }
            if (!TextUtils.isEmpty(bean.imageUrl)) {
                list.add(bean.imageUrl);
            }

        } else {
            LogUtil.info("startDownloadZip no videoAds!! ");
            this.executeCommand((byte) 31);
        }

        return list;

    }

    /**
     * Leaves the logo out when logoPosition is 9 or the URL is empty. An empty ad list sends
     * command 31 and returns an empty list.
     */
    List<String> collectLogoUrls(AdResponse adProvider) {
        List<String> list = new ArrayList<String>();
        if (adProvider.getAds().size() > 0) {
            VideoAdBean bean = (VideoAdBean) adProvider.getAds().get(0);
            if (bean.logoPosition != 9) {
                if (!TextUtils.isEmpty(bean.logoUrl)) {
                    list.add(bean.logoUrl);
                }
            } else {
                LogUtil.info("无需下载logo ");
            }
        } else {
            LogUtil.info("startDownloadZip no videoAds!! ");
            this.executeCommand((byte) 31);
        }
        return list;
    }

    /**
     * Starts an image download only when the first ad has a picture URL; the result arrives in
     * onImageDownloaded or onImageFailed.
     */
    void downloadPreviewPicture(final AdResponse adProvider) {
        String pictureUrl = getPreviewPictureUrl(adProvider);
        if (TextUtils.isEmpty(pictureUrl)) {
            LogUtil.error("startDownloadPicture no pictureUrl!! ");
            return;
        }

        new ImageDownloadTask.ImageTaskBuilder().setUrl(pictureUrl).setDirectory(FileUtils.getVideoRootPath()).setCallback(this)
                .build().start();
    }

    /**
     * BitmapFactory returns null for a file it cannot decode, and setPreviewPicture ignores a null
     * bitmap.
     */
    @Override
    public void onImageDownloaded(ImageDownloadResult result) {

        LogUtil.info("预展示缩略图path " + result.getPath());
        setPreviewPicture(BitmapFactory.decodeFile(result.getPath()));
    }

    @Override
    public void onImageFailed(ImageDownloadTask task) {
        LogUtil.error("视频预展示缩略图下载失败 " + task.getUrl());
    }

    /**
     * Returns null when the response has no ads, which downloadPreviewPicture treats like an empty
     * URL.
     */
    private String getPreviewPictureUrl(AdResponse adProvider) {
        String pictureUrl = null;
        if (adProvider.getAds().size() > 0) {
            VideoAdBean bean = (VideoAdBean) adProvider.getAds().get(0);
            pictureUrl = bean.pictureUrl;
        } else {
            LogUtil.error("startDownloadPicture no videoAds!! ");
        }

        return pictureUrl;
    }

    // /////////////////////////// 处理下载点击
    public void processDownloadClick(String downloadUrl) {
        notifyClick(VideoAdService.CLICK_DOWNLOAD);

        // When the app is installed: playback is suspended, the click is reported with a tp
        // parameter because onStatClick gets null, the launch is reported at most once, and the
        // method returns.
        String appPkg = getCurrentAdBean().packageName.replace("open://", "");
        if (AppUtils.isPackageInstalled(AppUtils.appContext, appPkg)) {
            AppUtils.showToast(context, "应用已存在");
            if (videoWindow != null) {
                videoWindow.suspendPlayback();
            }
            onStatClick(null);
            reportLaunchOnce();
            AppUtils.launchApp(AppUtils.appContext, appPkg);
            return;
        }
        // 如果是下载点击
        String url = downloadUrl.replace("download://", "");
        String filePath = FileUtils.findApkFile(url);
        // 检测apk是否正在下载
        if (com.nordaza.ads.download.DownloadManager.getInstance().isUrlDownloading(url)) {
            AppUtils.showToast(AppUtils.appContext, "正在下载中");
            reportDownloadStart();
        } else {
            // A file that exists but cannot be parsed as an APK is treated as still downloading. A
            // parsable one is reported, kept in apkPath and installed, and command 34 is sent.
            if (filePath != null) {
                if (!AppUtils.isApkParsable(AppUtils.appContext, filePath)) {
                    LogUtil.info("已经存在安装文件，但是文件并不完整，apk正在下载中");
                    AppUtils.showToast(AppUtils.appContext, "正在下载中");
                } else {
                    reportDownloadStart();
                    apkPath = filePath;
                    AppUtils.installApk(activity, apkPath);
                    this.executeCommand((byte) 34);
                }

            } else {
                // With no file: Wi-Fi starts the download at once, any other connection suspends
                // the state machine and shows the confirmation dialog, and no connection only
                // shows a toast.
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(AppUtils.appContext);

                if (networkAvailable) {
                    if (NetworkUtils.isWifi(AppUtils.appContext)) {
                        // 已经是wifi联网
                        startApkDownload(url);

                    } else {
                        stateMachine.setStateSuspend();
                        showDownloadNotice();
                    }

                } else {
                    // 网络不可用，则显示 网络不可用提示
                    AppUtils.showToast(AppUtils.appContext, "当前网络不可用，请检查网络");
                }

            }
        }
    }

    private void reportDownloadStart() {
        new ReportTask(adResponse).reportDownloadAndClick();
    }

    /**
     * Starts the APK download with this controller as listener, then records the click. Because of
     * statClicked, that click report is sent at most once per controller.
     */
    private void startApkDownload(String apkUrl) {
        String packageName = getCurrentAdBean().packageName;
        new ApkDownloadRequest.ApkRequestBuilder(context).setUrl(apkUrl).setListener(this).build()
                .start();
        onStatClick(null);
    }

    // ////////////////////// 下载完毕
    @Override
    public void onDownloadSuccess(AdResource downloadResult) {
        if (downloadResult.getRequestType() == 102) {
            unzipAdResources(downloadResult);

        } else {
            onReportDownloaded(downloadResult);
        }

    }

    private void unzipAdResources(AdResource adResource) {
        LogUtil.info("下载视频广告资源 zip 成功 ");
        if (getCurrentAdBean() == null) {
            return;
        }
        new AdResourceLoader.Builder().setAdData(getCurrentAdBean()).setCache(adResource)
                .setAdType(AdType.VIDEO_AD).setSalt(adResponse.getAdKey()).setFullScreen(this.isFullVideoMode())
                .setCallback(new ResourceCallback() {

                    @Override
                    public void onSuccess(AdResource adResource) {
                        // 解压完成后；构造加载视频信息
                        LogUtil.info("dealReceiveAdResourceZip onUnzipAdResSuccess ");
                        // The end page path comes from the material URL and the video path from
                        // the video URL. onVideoReady, skipVideo, showVideoFrame and onReplayVideo
                        // read these two paths later.
                        getCurrentAdBean().endPagePath = "file://"
                                + adResource.getFilePath(getCurrentAdBean().materialUrl);
                        getCurrentAdBean().resourceLocalPath = "file://" + adResource.getFilePath(getCurrentAdBean().videoUrl);
                        executeCommand((byte) 22);
                    }

                    @Override
                    public void onFailure(AdResource adResource) {
                        LogUtil.error("dealReceiveAdResourceZip onUnzipAdResFail ");
                        executeCommand((byte) 31);
                    }
                }).build().start();
        LogUtil.info("start unzipAdResRequest");
    }

    private void onReportDownloaded(AdResource downloadResult) {
        String downloadedApkUrl = getCurrentAdBean().clickUrls.get(0).replace("download://", "");
        if (!downloadResult.isCached()) {
            new ReportTask(adResponse).reportDownload();
            LogUtil.info("报告下载成功 " + downloadedApkUrl);
        }

        apkPath = downloadResult.getFilePath(downloadedApkUrl);

        onStatClick(apkPath);
        // 做了报告下载成功后
        executeCommand((byte) 34);
    }

    /**
     * Only a failed type 102 request resets the close reason to 400 and sends command 31; any
     * other failure is only logged.
     */
    @Override
    public void onDownloadFailed(AdResource downloadResult) {
        if (downloadResult.getRequestType() == 102) {

            LogUtil.info("下载视频资源失败");
            errorCode = 400;
            executeCommand((byte) 31);
        } else {
            LogUtil.info("下载apk失败");
        }
    }

    // ///////////////////// 视频播放回调
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCode = VideoAdService.ERROR_PLAYING_VIDEO;
        executeCommand((byte) 31);
        return true;
    }

    /**
     * Sends command 22, the same command sent after unpacking succeeds.
     */
    public void onCompletion(MediaPlayer mp) {
        executeCommand((byte) 22);
    }

    Runnable showVideoTask = new Runnable() {
        @Override
        public void run() {
            if (videoWindow != null) {
                videoWindow.setControlsVisible(true);
                if (videoProperty == 1) {
                    videoWindow.getVideoPlayWindow().updateProgress();
                    videoWindow.switchToBiddingLayout();
                }
                String clickUrl = getCurrentAdBean().clickUrls.get(0);
                if (!TextUtils.isEmpty(clickUrl)) {
                    if (clickUrl.indexOf("download://") != 0) {
                        videoWindow.hideDownloadButton();
                    } else {
                        videoWindow.showDownloadButton();
                    }
                } else {
                    videoWindow.hideDownloadButton();
                    LogUtil.info("downloadClickUrl is null");
                }
                if (videoProperty == 1) {
                    videoWindow.switchToBiddingLayout();
                }
            }
        }
    };

    private Runnable hideVideoTask = new Runnable() {
        @Override
        public void run() {
            if (videoWindow != null) {
                videoWindow.setControlsVisible(false);
            }
        }
    };

    /**
     * Bound to the main looper, so tasks posted here run on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only forwards the tap as command 30; the state machine decides what a tap does in each
     * state.
     */
    @Override
    public void onVideoClick() {
        executeCommand((byte) 30);
    }

    /**
     * Compares the clicked view's id with fixed numbers. Any id not listed falls through to
     * cancelAndClose, the same as the first case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case 1049005:
            cancelAndClose();
            break;
        case 1049773:
            LogUtil.info("VideoDialog退出播放");
            executeCommand((byte) 26);
            break;
        case 1050029:
            LogUtil.info("VideoDialog继续播放");
            executeCommand((byte) 50);
            break;
        case 1050541:
            LogUtil.info("VideoDialog取消下载");
            executeCommand((byte) 54);
            break;
        case 1050797:
            LogUtil.info("VideoDialog确定下载");
            executeCommand((byte) 55);
            break;
        default:
            cancelAndClose();
            break;

        }

    }

    /**
     * Finishes with reason 402, which notifyFinish reports as finished even when the ad never
     * played. Without an activity nothing happens, and the dialog is not cancelled either.
     */
    void cancelAndFinish() {
        if (activity != null) {
            LogUtil.info("VideoDialog cancel and finish");
            VideoDialog cd = videoWindow.getVideoDialog();
            if (cd != null) {
                cd.cancel();
            }
            finishVideo(402);
        }
    }

    /**
     * Works like cancelAndFinish but goes through finishWindowAd with the stored errorCode, so the
     * listener sees the last recorded reason, for example 204 after a failed request.
     */
    private void cancelAndClose() {
        if (activity != null) {
            LogUtil.info("VideoDialog cancel and finish");
            VideoDialog cd = videoWindow.getVideoDialog();
            if (cd != null) {
                cd.cancel();
            }
            finishWindowAd(errorCode);
        }
    }

    /**
     * Only sends command 44; closing itself happens in the state machine and the finish methods.
     */
    @Override
    public void onCloseClick() {
        executeCommand((byte) 44);
    }

    /**
     * Set by the first onStatClick and never cleared in this class, so each controller reports at
     * most one click.
     */
    private boolean statClicked = false;

    /**
     * Turns the dispatcher types registered in the constructor into commands: 3 becomes 37 with
     * the event parameter, 4 becomes 40, 13 becomes 42 and 5 becomes 43. Other types are ignored.
     */
    @Override
    public void onNotify(int type, Object param) {
        if (type == 3) {
            LogUtil.info("mCurState" + stateMachine.currentState + " onNotify NOTIFICATION_APP_INSTALL_DONE: "
                    + param);
            executeCommand((byte) 37, param);
            LogUtil.info("COMMAND_LAUNCH_APP");
        } else if (type == 4) {
            executeCommand((byte) 40);
        } else if (type == 13) {
            executeCommand((byte) 42);
        } else if (type == 5) {
            executeCommand((byte) 43);
        }

    }

    /**
     * Sends command 24, the same command onClose sends.
     */
    @Override
    public void onNetworkUnavailable() {
        executeCommand((byte) 24);
    }

    @Override
    public void onContinueDownload() {
        executeCommand((byte) 25);
    }

    @Override
    public void onReplayClick() {
        executeCommand((byte) 51);
    }

    @Override
    public void onRetryClick() {
        LogUtil.info("自动播放失败，点击重试 mCurState:" + stateMachine.currentState);
        executeCommand((byte) 57);
    }

    @Override
    public void onReplayVideo() {
        String videoResLocalPath = getCurrentAdBean().resourceLocalPath.replace("file://", "");
        if (!FileUtils.exists(videoResLocalPath)) {
            LogUtil.info("重播视频时，文件资源不存在！ " + videoResLocalPath);
            if (activity != null) {
                if (videoWindow != null && videoWindow.getVisibility() == View.VISIBLE) {
                    videoWindow.showVideoDialog(activity, "", VideoDialog.NoticeType.ERROR_PLAYING, this);
                    return;
                }
            }

        }
        executeCommand((byte) 27);
    }

    @Override
    public void onPlay(Object adProvider) {
        executeCommand((byte) 32, adProvider);
    }

    /**
     * Sends command 38 only when the response has at least one report URL of kind 6, after
     * reporting the first such URL; otherwise nothing happens.
     */
    @Override
    public void onAdTimeout(Object adProvider) {
        List<String> trackUrls = new ReportTask(adResponse).getReportUrls(6);

        if (trackUrls != null && !trackUrls.isEmpty()) {
            new ReportTask(adResponse).reportScalePictureInDetail(trackUrls.get(0));
            executeCommand((byte) 38, adProvider);
        }
    }

    /**
     * A non-null argument reports a plain click, and null reports the click URL with the tp
     * parameter from buildTypeParam; either way, only the first call reports.
     */
    @Override
    public void onStatClick(Object adProvider) {
        if (!statClicked) {
            ReportTask reportProvider = new ReportTask(adResponse);
            if (adProvider != null) {
                reportProvider.reportClick();
            } else {
                reportProvider.reportClickUrl(buildTypeParam());
            }
            statClicked = true;
        }
        LogUtil.info("COMMAND_STAT_CLICK");
    }

    /**
     * Encodes the display mode and whether the state machine is in its playing state. Full-video
     * mode gives 1 or 2, full screen gives 5 or 6, and any other mode gives 3 or 4, the lower
     * number when playing. For example, full screen and not playing gives "&tp=6".
     */
    private String buildTypeParam() {
        int tp;
        if (isFullVideoMode()) {
            if (stateMachine.currentState == stateMachine.playingState) {
                tp = 1;
            } else {
                tp = 2;
            }
        } else if (isFullScreen()) {
            if (stateMachine.currentState == stateMachine.playingState) {
                tp = 5;
            } else {
                tp = 6;
            }
        } else {
            if (stateMachine.currentState == stateMachine.playingState) {
                tp = 3;
            } else {
                tp = 4;
            }
        }

        return "&tp=" + tp;
    }

    private boolean launchReported = false;

    /**
     * Guards the launch report with launchReported, so that processDownloadClick and onLaunchApp
     * together send it only once.
     */
    private void reportLaunchOnce() {
        if (launchReported) {
            return;
        }
        launchReported = true;
        new ReportTask(adResponse).reportStart();
    }

    /**
     * Reports the launch at most once before sending command 39 with the argument.
     */
    @Override
    public void onLaunchApp(Object adProvider) {
        reportLaunchOnce();
        executeCommand((byte) 39, adProvider);
        LogUtil.info("COMMAND_LAUNCH_APP");
    }

    /**
     * Sends command 41 first, then cancels any open dialog when a window exists.
     */
    @Override
    public void onPlayWithoutWifi(Object adProvider) {
        executeCommand((byte) 41, adProvider);
        if (videoWindow != null) {
            cancelVideoDialog();
        }
    }

    @Override
    public void onPlayImmediately() {
        executeCommand((byte) 45);
    }

    @Override
    public boolean isFullScreen() {
        // 判断当前是否为全屏video；true为全屏；false为悬浮或其他
        return fullScreen;

    }

    /**
     * Returns false without an activity or outside full screen; otherwise it follows the
     * orientation in the activity's current configuration.
     */
    @Override
    public boolean isLandscape() {
        // 视频处于小屏幕模式，则直接返回false
        if (activity == null) {
            return false;
        }
        if (!fullScreen) {
            return false;
        }
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty object when no response is stored and the ad and device info otherwise. It
     * returns null only if building the object throws.
     */
    @Override
    public JSONObject getJSData() {
        JSONObject jsObj = new JSONObject();
        try {
            if (adResponse != null) {
                jsObj.putOpt("adsInfo", adResponse.getAdsInfo());
                jsObj.putOpt("deviceInfo", adResponse.getDeviceInfo());
            }
            return jsObj;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.info("getJSData " + e.toString());
        }
        return null;
    }

    @Override
    public void onAdResourceValid(String url) {
        executeCommand((byte) 49, url);
    }

    /**
     * Sends command 28 only once the play window reports that its retries are used up.
     */
    @Override
    public void onPlayFailed() {
        if (videoWindow.getVideoPlayWindow().isRetryExhausted()) {
            executeCommand((byte) 28);
        }
    }

    @Override
    public void onVideoError() {
        executeCommand((byte) 29);
    }

    /**
     * Current response, replaced only by a non-empty reply; its first ad is the bean that every
     * step reads.
     */
    NewReportProvider adResponse = null;

    /**
     * 全屏播放时根据广告配置设置屏幕方向
     */
    private void applyOrientation(boolean supportRotate) {
        // Rotatable ads follow the sensor and at once send the portrait or landscape command that
        // matches the current orientation; all other ads are locked to landscape.
        if (isFullScreen() && activity != null) {
            if (activity instanceof VideoActivity) {
                if (supportRotate) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    int orientation = activity.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        LogUtil.info("需要自动旋屏 changedToPortrait");
                        switchToPortrait();
                    } else {
                        LogUtil.info("需要自动旋屏 changedToLandScape");
                        switchToLandscape();
                    }
                    LogUtil.info("需要自动旋屏");
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    LogUtil.info("不需要自动旋屏");
                }
            }
        }
    }

    /**
     * Returns null before any response is stored, and otherwise the first ad cast to VideoAdBean.
     * Callers without a null check need a stored response.
     */
    VideoAdBean getCurrentAdBean() {
        if (adResponse == null) {
            LogUtil.error("getCurrentVideoAdBean mCurAdResponse is null");
            return null;
        }
        return (VideoAdBean) adResponse.getAds().get(0);
    }

    /**
     * Logs the current state with the command before handing it over; the state machine alone
     * decides what the command does in that state.
     */
    public void executeCommand(byte command) {
        LogUtil.info(stateMachine.currentState.toString() + " executeCommand " + command);
        stateMachine.sendEvent(command);
    }

    @Override
    public void executeCommand(byte command, Object param) {
        LogUtil.info(stateMachine.currentState.toString() + " executeCommand " + command);
        stateMachine.sendEvent(command, param);
    }

    /**
     * 返回当前广告是否有效
     * 
     * @return true : 广告有效 false : 广告无效
     */
    public boolean hasValidAd() {
        // Expiry is checked first, so an expired response counts as invalid even though it is
        // still stored.
        if (isAdExpired()) {
            return false;
        }

        return adResponse != null;

    }

    /**
     * Measures age from the response's createTime, and an expireMinutes of zero or less never
     * expires. For example, expireMinutes 10 with createTime 11 minutes ago gives 660000 > 600000,
     * so the ad has expired.
     */
    private boolean isAdExpired() {
        boolean overdue = false;
        if (adResponse != null) {
            VideoAdBean firstAd = (VideoAdBean) adResponse.getFirstAd();
            if (firstAd != null) {

                LogUtil.info(" ad.expired  " + firstAd.expireMinutes + "  adResponse.createTime "
                        + adResponse.createTime);

                if (firstAd.expireMinutes > 0) {
                    long now = System.currentTimeMillis();
                    if (now - adResponse.createTime > firstAd.expireMinutes * 60 * 1000) {
                        overdue = true;
                        LogUtil.info("广告过期了");
                    }
                }
            }
        }
        return overdue;
    }

    public boolean isFullVideoMode() {
        return fullVideoMode;
    }

    /**
     * Separate from fullScreen: in this mode notifyFinish finishes the host activity and
     * finishVideo skips the close or remove step.
     */
    private boolean fullVideoMode = false;

    public void setFullVideoMode(boolean fullVideoMode) {
        this.fullVideoMode = fullVideoMode;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Keeps the bitmap on the bean so that refreshPicture can show it again later; a null bitmap
     * or a missing bean is ignored.
     */
    private void setPreviewPicture(Bitmap bitmap) {
        VideoAdBean bean = getCurrentAdBean();
        if (bean == null) {
            LogUtil.error("setPrePicture getCurrentVideoAdBean is null.");
            return;
        }

        if (bitmap != null) {
            bean.picture = bitmap;
            if (videoWindow != null) {
                videoWindow.setVideoPicture(bean.picture);
            }
        }
    }

    /**
     * Rebuilds the cached file names from hash codes of each URL with adKey appended. The zip is
     * named image hash, underscore, material hash, and the video by its own hash, under FULL or
     * SCALE as chosen by fullScreen. For example, hashes 12 and -34 give 12_-34. Any exception is
     * printed and swallowed, so finishing carries on.
     */
    private void clearCachedResources() {
        try {
            VideoAdBean adBean = getCurrentAdBean();
            if (adBean != null) {
                String zipName = (adBean.imageUrl + adKey).hashCode() + "_" + (adBean.materialUrl + adKey).hashCode();
                String videoName = (adBean.videoUrl + adKey).hashCode() + "";

                String zipPath = "";
                String videoPath = "";

                if (fullScreen) {
                    zipPath = FileUtils.getVideoRootPath() + File.separator + "FULL" + File.separator + zipName;
                    videoPath = FileUtils.getVideoRootPath() + File.separator + "FULL" + File.separator + videoName;
                } else {
                    zipPath = FileUtils.getVideoRootPath() + File.separator + "SCALE" + File.separator + zipName;
                    videoPath = FileUtils.getVideoRootPath() + File.separator + "SCALE" + File.separator + videoName;
                }
                FileUtils.deleteFile(zipPath);
                FileUtils.deleteFile(videoPath);

                LogUtil.info("删除了本次的资源 " + zipPath + " 视频" + videoPath);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True sends command 59 and false sends command 48; no flag is stored here.
     */
    public void setAutoPlay(boolean autoPlay) {

        if (autoPlay) {
            executeCommand((byte) 59);
        } else {
            executeCommand((byte) 48);
        }
    }

    /**
     * Called from applyOrientation when a rotatable ad is not in portrait.
     */
    public void switchToLandscape() {
        executeCommand((byte) 52);
    }

    public void switchToPortrait() {
        executeCommand((byte) 53);
    }

    /**
     * Path of the APK last installed or downloaded; it starts empty.
     */
    String apkPath = "";

    boolean videoVisible = true;

    /**
     * Only 35 and 36 are acted on, and the same value is sent as the command: 35 clears
     * videoVisible and 36 sets it. Other values are ignored.
     */
    public void setVideoVisible(int visibility) {
        if (visibility == 35) {
            videoVisible = false;
            executeCommand((byte) 35);
        } else if (visibility == 36) {
            videoVisible = true;
            executeCommand((byte) 36);
        }

    }

    /**
     * Shows the bean's stored picture again, which may be null if no preview was ever decoded.
     */
    public void refreshPicture() {
        if (videoWindow != null) {
            VideoAdBean bean = getCurrentAdBean();
            if (bean != null) {
                videoWindow.setVideoPicture(bean.picture);
            }
        }
    }

    /**
     * Set by autoPlayPreparedVideo and cleared either by its posted task or by notifyFinish
     * outside full-video mode.
     */
    private boolean autoPlayPending = false;

    /**
     * Sets the pending flag even when not on Wi-Fi, where it stays set until notifyFinish clears
     * it. On Wi-Fi, the posted task clears the flag and sends command 45 on the main thread.
     */
    public void autoPlayPreparedVideo() {

        autoPlayPending = true;
        LogUtil.info("auto playAlreadyPreparedVideo mCurState: " + stateMachine.currentState);
        if (NetworkUtils.isWifi(AppUtils.appContext)) {
            if (autoPlayPending) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        autoPlayPending = false;
                        executeCommand((byte) 45);
                    }
                });

            }

        } else {
            LogUtil.info("wifi网络下才能自动播放");
        }

    }

    public boolean isAutoPlayPending() {
        return autoPlayPending;
    }

    /**
     * All conditions must hold: notifyAdReady set readyToPlay, a window and an activity exist, and
     * the window is visible.
     */
    public boolean isReadyToPlay() {
        if (!readyToPlay || videoWindow == null || activity == null
                || videoWindow.getVisibility() != View.VISIBLE) {
            LogUtil.info("is not ReadyPlay!");
            return false;
        }
        LogUtil.info("is ReadyPlay!");
        return true;
    }

    /**
     * Reads autoRotate from the current bean each time instead of using the screenRotatable copy,
     * and returns false before any response is stored.
     */
    public boolean isScreenRotatable() {
        VideoAdBean currentBean = getCurrentAdBean();
        if (currentBean != null) {
            LogUtil.info("全屏模式下，视频播放是否支持屏幕旋转 " + currentBean.autoRotate);
            return currentBean.autoRotate;
        } else {
            LogUtil.info("getCurrentVideoAdBean is null");
            return false;
        }
    }

    /**
     * Calls onLoadFailed with 400 on any listener first. Window mode then reports onPlayError with
     * 204. Non-window mode, with a listener, a visible window and outside full-video mode, sets
     * readyToPlay, calls onReadyPlay and sends command 56.
     */
    public void notifyAdReady() {
        if (adListener != null) {
            adListener.onLoadFailed(videoAd, 400);
        }

        if (windowMode) {
            if (adListener != null) {
                adListener.onPlayError(videoAd, 204);
            }
        } else {
            if (adListener != null && videoWindow != null && !isFullVideoMode()
                    && videoWindow.getVisibility() == View.VISIBLE) {
                readyToPlay = true;
                adListener.onReadyPlay(videoAd);
                executeCommand((byte) 56);
            }
        }
    }

    @Override
    public void onClose() {
        executeCommand((byte) 24);
    }

    /**
     * Passes the URL through a static field on BrowserAdActivity before starting it, so the
     * activity sees the last value set; the activity must not be null.
     */
    @Override
    public void openLandingPage(String url) {
        BrowserAdActivity.url = url;
        activity.startActivity(new Intent(activity, BrowserAdActivity.class));
    }

    @Override
    public void onSendData(String jsonData) {
        LogUtil.info("onSendData " + jsonData);
    }

    @Override
    public void onPageFinished(Object arg) {
        if (videoWindow != null) {
            videoWindow.showWebView();
        }
    }

    /**
     * Sends command 28, the same command onPlayFailed sends once retries are used up.
     */
    @Override
    public void onSkipClick() {
        executeCommand((byte) 28);
    }

    /**
     * Hands the opening of the scaled video to the ad, using the host activity.
     */
    @Override
    public void onScaleClick() {
        videoAd.openScaledVideo(activity);
    }

    /**
     * Uses the first click URL of the current bean as the download URL.
     */
    @Override
    public void onDownloadClick() {
        processDownloadClick(getCurrentAdBean().clickUrls.get(0));
    }

    /**
     * Posts showVideoTask again, so the controls and download button are refreshed each time the
     * player reports it is prepared.
     */
    @Override
    public void onVideoPrepared() {
        mainHandler.post(showVideoTask);
    }
}
