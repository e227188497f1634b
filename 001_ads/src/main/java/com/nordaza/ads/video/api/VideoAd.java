package com.nordaza.ads.video.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.core.Ad;
import com.nordaza.ads.commonlib.core.AdEventBus;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.video.core.VideoActivity;
import com.nordaza.ads.video.core.VideoController;
import com.nordaza.ads.video.core.VideoWindow;

/**
 * <strong>视频广告类</strong>
 */
public class VideoAd implements Ad {
    private int playState = 0;
    /** 展示广告所在activity */
    private final Activity activity;
    /** 进入大屏播放的ID */
    private int placeId = 1;
    /** 是否全屏播放 如果不是全屏就是banner播放 */
    private boolean fullScreen = true;
    /** 是否已经将视频从容器取出 */
    private boolean videoDetached = false;
    /** 视频播放器窗口 */
    protected VideoWindow videoWindow = null;
    /** 视频播放器控制类 */
    protected VideoController videoController = null;
    /** 广告位ID */
    protected String adUnitId = "";
    /** 广告事件监听 */
    protected VideoAdListener listener = null;
    /** 广告父容器 */
    protected RelativeLayout parentLayout = null;
    /** 广告父容器 */
    protected ViewGroup container = null;
    
    /** 窗口广告所在的Activity */
    protected Activity windowActivity = null;
    protected RelativeLayout hostLayout = null;
    
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 是否在loadAd时，如果是其他网络方式强制执行下载缓存.
     * 默认：true.即预下载
     */
    private boolean forced = true;
    
    /**
     * 构造
     * 
     * @param activity
     * @param adUnitId
     * @param fullScreen
     */
    public VideoAd(Activity activity, String adUnitId, boolean fullScreen){
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.fullScreen = fullScreen;

        // Always true in a constructor; building the controller clears every AdEventBus listener,
        // so creating a second ad drops the listeners of the first.
        if (this.videoController == null) {
            // 每次有新的实例化、都清理一次旧的监听
            AdEventBus.getInstance().clearListeners();
            this.videoController = new VideoController(activity, this);
            videoController.setFullScreen(isFullScreen());
        }
    }

    /**
     * 是否在loadAd时，如果是其他网络方式强制执行下载缓存.
     * 默认：true.即预下载
     * 
     * @param forced 
     *        预下载开关。默认：true
     */
    public void setForced(boolean forced) {
        this.forced = forced;
    }
    
    /**
     * 设置视频广告事件监听
     * 
     * @param listener
     */
    public void setVideoAdListener(final VideoAdListener listener) {
        this.listener = listener;
        
        // release() nulls the controller, so setting a listener after a close builds a new one and
        // clears the bus again.
        if (this.videoController == null) {
            // 每次有新的实例化、都清理一次旧的监听
            AdEventBus.getInstance().clearListeners();
            this.videoController = new VideoController(activity, this);
            videoController.setFullScreen(isFullScreen());
        }
        // The listener is also kept in the field so loadAd and initVideoView can hand it to a
        // controller built later.
        videoController.setVideoAdListener(listener);
    }

    protected RelativeLayout createVideoView(Activity activity, ViewGroup container) {
        Logger.info("VideoFactory.createVideoView");
        this.container = container;
        // A fresh window is never detached, so pauseVideo will next move it out to VideoActivity.
        videoDetached = false;
        
        if (videoController == null) {
            // 每次有新的实例化、都清理一次旧的监听
            AdEventBus.getInstance().clearListeners();
            videoController = new VideoController(activity, this);
            videoController.setFullScreen(isFullScreen());
        }
        // Each call builds a new window and rebinds the controller to it; the old window is not
        // removed from any layout here.
        videoWindow = new VideoWindow(activity, videoController);
        videoController.setVideoWindow(videoWindow);
        videoController.setActivity(activity);
        return videoWindow;
    }

    /**
     * 返回视频播放控制器
     * 
     * @return
     */
    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * Does nothing when container is null, and videoDetached then stays false.
     */
    private void detachVideoView(ViewGroup container) {
        if(container != null){
            videoWindow.getmVideoPlayWindow().reset();
            container.removeView(videoWindow);
            videoDetached = true;
        }
    }

    private void recoverVideoView() {
        // Resets the play window before moving it between parents; a view must be removed from
        // parentLayout before container can add it.
        videoWindow.getmVideoPlayWindow().reset();
        if(parentLayout != null){
            parentLayout.removeView(videoWindow);
        }
        container.addView(videoWindow);
        videoDetached = false;
        Logger.info("recoverVideoView");
    }

    public void recoverFromActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // The window still sits in the finishing activity; the move is posted so it runs after the
        // finish is handled on the main thread.
        activity.finish();
     // 这时候VideoWindow已经被封装在另一个activity中，需要从该activity中回退到原来的activity中
        handler.post(new Runnable() {

            @Override
            public void run() {
                recoverVideoView();
                
                // Posted a second time so the player is released and the controller's activity
                // updated only after the window is back in its container.
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        videoWindow.releasePlayer();
                        Context context = videoWindow.getContext();
                        if( context instanceof Activity) {
                            videoController.setActivity((Activity)context);
                        }
                    }
                });
            }});
        
    }

    public RelativeLayout showInLayout(Activity activity, RelativeLayout videoLayout) {
        if(videoWindow == null){
            // The window is built only once; later calls just rebind the activity and parent
            // layout.
            initVideoView(activity, videoLayout);
        }

        if(videoController != null ){
            videoController.setActivity(activity);
        }

        // Stored after creation, so release and detachFromContainers can remove the window from
        // this layout.
        parentLayout = videoLayout;
        return videoWindow;
    }

    private RelativeLayout initVideoView(Activity activity, ViewGroup videoLayout) {
        createVideoView(activity, videoLayout);
        // Play mode 1 is used here; WindowVideoAd uses 2 for the same step.
        videoController.setPlayMode(1);
        // An existing controller listener is kept; the field is used only when none is set.
        if( videoController.getVideoAdListener() == null) {
            videoController.setVideoAdListener(listener);
        }
        videoController.dispatchAction((byte) 21);
        return videoWindow;
    }

    public void pauseVideo(Activity activity) {
        // Toggles between the two places the window can live: VideoActivity when detached, the
        // original container otherwise.
        if(videoDetached) {
            recoverFromActivity(activity);
        }else {
            Logger.info("ScaleActivity pauseVideo ()");
            detachVideoView(container);
            VideoActivity.videoAd = this;
            Intent intent = new Intent(activity, VideoActivity.class);
            // Passes placeId, which is always 1 here, to VideoActivity.
            intent.putExtra("placeid", placeId);
            activity.startActivity(intent);
        }
    }

    public void closeInFullActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.finish();
        release();
        Logger.info( "clickCloseVideoInFullActivity");
    }

    /**
     * 关闭广告
     */
    public void closeVideo() {
        // 这时候VideoWindow没有被封装在任何activity中，可以直接将其去掉
        release();
        Logger.info("clickCloseVideo");
    }
    
    public void removeVideoView(final Context activity) {

        if (videoController != null) {
        }
        if(parentLayout != null){
            parentLayout.removeView(videoWindow);
        }
    }

    /**
     * 释放视频播放器相关资源
     */
    public void release(){
        if(parentLayout != null){
            parentLayout.removeView(videoWindow);
        }

        if(hostLayout != null){
            hostLayout.removeView(videoWindow);
        }
        
        if(container != null){
            container.removeView(videoWindow);
        }

        AppUtils.resetMode();
        // After this, isReady is false and loadAd, setVideoAdListener or createVideoView build a
        // new controller.
        videoController = null;
        videoWindow = null;
    }

    /**
     * 是否全屏播放
     * @return
     */
    public boolean isFullScreen() {
        return fullScreen;
    }
    
    @Override
    public AdType getAdType() {
        return AdType.VODEOAD;
    }

    @Override
    public void loadAd() {
        // Returns early only when a controller exists and its video is already ready.
        if (this.videoController != null && isReady()) {
            Logger.info("video ad is already.");
            return;
        }

        if (this.videoController == null) {
            // 每次有新的实例化、都清理一次旧的监听
            AdEventBus.getInstance().clearListeners();
            this.videoController = new VideoController(this.activity, this);

            videoController.setFullScreen(isFullScreen());
            if (this.listener != null) {
                this.videoController.setVideoAdListener(this.listener);
            }
        }
        videoController.setActivity(this.activity);

        // With forced off, preloading runs only on Wi-Fi; with forced on (the default) it runs on
        // any network.
        if (!this.forced && !NetworkUtils.isWifiConnected(AppUtils.appContext)) {
            Logger.info("未连接Wi-Fi, 不进行预加载");
        } else {
            this.videoController.dispatchAction((byte) 46);
        }
    }

    public boolean isReady() {
        if(this.videoController != null){
            return this.videoController.isVideoReady();
        }else{

            return false;
        }
    }

    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(String adUnitID) {
        adUnitId = adUnitID;
    }

    @Override
    public int getAdWidth() {
        return 0;
    }

    @Override
    public int getAdHeight() {
        return 0;
    }

    public void detachFromContainers() {
        if(parentLayout != null){
            parentLayout.removeView(videoWindow);
        }

        if(container != null){
            container.removeView(videoWindow);
        }
    }

    public void playAlreadyPreparedVideo() {
        if (this.videoController != null) {
            if (videoController.isPreparedToPlay()) {
                videoController.playPreparedVideo();
            } else {
                Logger.error("Ad video not ready to play");
                // Assumes the controller has a listener; with none set this call has no target.
                videoController.getVideoAdListener().onPlayError(this, VideoAdService.ERROR_AUTO_PLAY);
            }
        } else {
            Logger.info("mVideoController is null 请在播放窗口准备完成后调用");
        }
    }
}
