/*
 * Base video ad that owns a VideoAdController and a VideoWindow view, and moves that view between
 * the host's parent group, an attached layout and the full-screen VideoActivity. The constructor,
 * setVideoAdListener, createVideoView and loadAd all create the controller lazily, and each clears
 * the shared AdEventDispatcher first. Release removes the window and nulls both controller and
 * window, so later calls build fresh ones. The viewRemoved flag records whether the window has
 * been taken out for full screen, and openScaledVideo and pauseVideo use it to choose between
 * going full screen and coming back. Work that must follow a finish() is posted to the main looper
 * through mainHandler.
 */
package com.nordaza.ads.video.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.video.core.VideoActivity;
import com.nordaza.ads.video.core.VideoAdController;
import com.nordaza.ads.video.core.VideoWindow;

/**
 * 视频广告父类
 */
public class VideoAd implements Ad {
    private int playState = 0;

  private final Activity activity;
    /** 进入大屏播放的ID */
    private int placeId = 1;
  private int defaultScale = 0;
  private int scaleMode = 1;
  private boolean fullScreen = true;
  /**
   * True while the window is detached from parentGroup for full-screen play; reset by
   * createVideoView and by the restore methods.
   */
  private boolean viewRemoved = false;
  protected VideoWindow videoWindow = null;

  /**
   * 视频控制器
   */
  protected VideoAdController videoController = null;

  /**
   * 广告id
   */
  protected String adUnitId = "";
  /**
   * 广告监听器
   */
  protected VideoAdListener listener = null;
  /**
   * 附加视频视图的父布局
   */
  protected RelativeLayout parentLayout = null;

  /**
   * 视频视图的父容器
   */
  protected ViewGroup parentGroup = null;
  /**
   * 窗口模式的Activity
   */
  protected Activity windowActivity = null;

  /**
   * 窗口模式的父布局
   */
  protected RelativeLayout windowLayout = null;

  /**
   * 主线程Handler
   */
  protected Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * When true, loadAd preloads on any network; setForced(false) limits preloading to Wi-Fi.
   */
  private boolean forced = true;

  public VideoAd(Activity context, String adUnitId, boolean fullScreen) {
    this.activity = context;
    this.adUnitId = adUnitId;
    this.fullScreen = fullScreen;

    // A null activity leaves AppUtils.appContext as it was.
    if (context != null) {
      AppUtils.appContext = context.getApplicationContext();
    }
    // The field is still null at construction, so a controller is always created here, in the mode
    // given by fullScreen.
    if (videoController == null) {
      AdEventDispatcher.getInstance().clearAll();
      videoController = new VideoAdController(activity, this);
      videoController.setFullVideoMode(isFullScreen());
    }
  }

  public void setForced(boolean force) {
    this.forced = force;
  }

  /**
   * 设置视频广告监听器
   *
   * @param listener 视频广告监听器
   */
  public void setVideoAdListener(VideoAdListener listener) {
    this.listener = listener;
    // After release the controller is null, so it is rebuilt here to give the listener somewhere
    // to go.
    if (videoController == null) {
      AdEventDispatcher.getInstance().clearAll();
      videoController = new VideoAdController(activity, this);
      videoController.setFullVideoMode(isFullScreen());
    }
    videoController.setAdListener(listener);
  }

  /**
   * 创建视频视图
   *
   * @param context 上下文
   * @param parent 父容器
   * @return
   */
  protected RelativeLayout createVideoView(Activity context, ViewGroup parent) {
    LogUtil.info("VideoFactory.createVideoView");

    this.parentGroup = parent;

    // A new window has not been detached for full screen, so the flag starts false.
    this.viewRemoved = false;
    if (videoController == null) {
      AdEventDispatcher.getInstance().clearAll();
      videoController = new VideoAdController(context, this);
      videoController.setFullVideoMode(isFullScreen());
    }
    // Each call creates a new VideoWindow and hands it to the controller; any earlier window is
    // not removed from its parent here.
    videoWindow = new VideoWindow(context, videoController);
    videoController.setVideoWindow(videoWindow);
    videoController.setActivity(context);
    return videoWindow;
  }

  /**
   * 返回视频控制器
   *
   * @return
   */
  public VideoAdController getVideoController() {
    return videoController;
  }

  /**
   * 从父布局分离
   */
  private void detachFromGroup(ViewGroup group) {
    // A null group does nothing and leaves viewRemoved false, so the next openScaledVideo will try
    // to go full screen again.
    if (group != null) {
      // Playback is paused before the view is removed and resumed with resumePlayback after it is
      // added back.
      videoWindow.getVideoPlayWindow().pauseVideo();
      group.removeView(videoWindow);
      viewRemoved = true;
    }
  }

    private void detachVideoView(ViewGroup container) {
        if(container != null){
            videoWindow.getVideoPlayWindow().pauseVideo();
            container.removeView(videoWindow);
            viewRemoved = true;
        }
    }

  /**
   * 恢复video播放窗口
   */
  public void restoreVideoView() {
    videoWindow.getVideoPlayWindow().pauseVideo();
    // The window is removed from parentLayout first because Android's addView throws for a child
    // that still has a parent; parentGroup and videoWindow must both be set, which createVideoView
    // ensures.
    if (parentLayout != null) {
      parentLayout.removeView(videoWindow);
    }
    parentGroup.addView(videoWindow);
    viewRemoved = false;
    LogUtil.info("recoverVideoView");
  }

    private void recoverVideoView() {
        videoWindow.getVideoPlayWindow().pauseVideo();
        if(parentLayout != null){
            parentLayout.removeView(videoWindow);
        }
        parentGroup.addView(videoWindow);
        viewRemoved = false;
        Logger.info("recoverVideoView");
    }

  /** 从全屏Activity恢复到原窗口 */
  public void recoverFromActivity(Activity activity) {
    if (activity == null) {
      return;
    }
    // The activity is finished first and the restore is posted, so the window is re-added to
    // parentGroup only after the current main-thread message ends.
    activity.finish();
    mainHandler.post(
        new Runnable() {
          @Override
          public void run() {
            restoreVideoView();
            // The second post delays the resume until after the view has been added back
            // to its parent group.
            mainHandler.post(
                new Runnable() {
                  public void run() {
                    // 重新添加到父容器后手动绑定视频画面
                    VideoAd.this.videoWindow.resumePlayback();
                    Context context = VideoAd.this.videoWindow.getContext();
                    // If the window's context is not an Activity, the controller keeps the
                    // activity it had.
                    if (context instanceof Activity) {
                      VideoAd.this.videoController.setActivity((Activity) context);
                    }
                  }
                });
          }
        });
  }

  public RelativeLayout attachToLayout(final Activity context, RelativeLayout layout) {
    // The window is built only on the first call, which also makes the layout the parentGroup;
    // later calls only rebind the activity. The window is not added to the layout here, and the
    // caller adds the returned view.
    if (videoWindow == null) {
      prepareVideoView(context, layout);
    }
    if (videoController != null) {
      videoController.setActivity(context);
    }

    parentLayout = layout;
    return videoWindow;
  }

  /**
   * 准备视频布局
   *
   * @param context
   * @param parent
   * @return
   */
  private RelativeLayout prepareVideoView(final Activity context, ViewGroup parent) {
    createVideoView(context, parent);
    // Property 1 is set here; WindowVideoAd's own preparation sets 2.
    videoController.setVideoProperty(1);
    // A listener already on the controller is kept; the stored one is used only when none is set.
    if (videoController.getAdListener() == null) {
      videoController.setAdListener(listener);
    }
    videoController.executeCommand((byte) 21);
    return videoWindow;
  }

    private RelativeLayout initVideoView(Activity activity, ViewGroup videoLayout) {
        createVideoView(activity, videoLayout);
        videoController.setVideoProperty(1);
        if( videoController.getAdListener() == null) {
            videoController.setAdListener(listener);
        }
        videoController.executeCommand((byte) 21);
        return videoWindow;
    }

  /**
   * 全屏播放
   *
   * @param context
   */
  public void openScaledVideo(Activity context) {
    // When the window is already out for full screen, the same call brings it back, and the
    // activity passed in is the one finished.
    if (viewRemoved) {
      recoverFromActivity(context);
    } else {
      LogUtil.info("ScaleActivity pauseVideo ()");
      // The window must leave parentGroup before VideoActivity starts, and pendingAd must be set
      // before the intent is sent so the activity finds this ad.
      detachFromGroup(parentGroup);

      VideoActivity.pendingAd = this;
      Intent intent = new Intent(context, VideoActivity.class);
      intent.putExtra("placeid", 1);
      context.startActivity(intent);
    }
  }

    public void pauseVideo(Activity activity) {
        if(viewRemoved) {
            recoverFromActivity(activity);
        }else {
            Logger.info("ScaleActivity pauseVideo ()");
            detachVideoView(parentGroup);
            VideoActivity.pendingAd = this;
            Intent intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("placeid", placeId);
            activity.startActivity(intent);
        }
    }

  /**
   * 单击关闭全屏
   *
   * @param fullActivity
   */
  public void closeInFullActivity(Activity fullActivity) {
    if (fullActivity == null) {
      return;
    }
    // The full-screen activity is finished before release drops the window and controller.
    fullActivity.finish();
    release();
    LogUtil.info("clickCloseVideoInFullActivity");
  }

  public void closeVideo() {
    release();
    LogUtil.info("clickCloseVideo");
  }

  /**
   * 从屏幕布局中移除视频
   *
   * @param context
   */
  public void removeFromParentLayout(Context context) {
    if (videoController != null) {
    }
    if (parentLayout != null) {
      parentLayout.removeView(videoWindow);
    }
  }
    
    public void removeVideoView(final Context activity) {

        if (videoController != null) {
        }
        if(parentLayout != null){
            parentLayout.removeView(videoWindow);
        }
    }

  /**
   * 释放资源
   */
  public void release() {
    // The window is removed from each of the three parents it may sit in, since the code does not
    // track which one currently holds it.
    if (parentLayout != null) {
      parentLayout.removeView(videoWindow);
    }
    if (windowLayout != null) {
      windowLayout.removeView(videoWindow);
    }
    if (parentGroup != null) {
      parentGroup.removeView(videoWindow);
    }
    AppUtils.resetCounter();
    // After this, isReady returns false, and the next loadAd, setVideoAdListener or
    // createVideoView builds a new controller.
    videoController = null;
    videoWindow = null;
  }

  public boolean isFullScreen() {
    return fullScreen;
  }

  @Override
  public AdType getAdType() {
    return AdType.VIDEO_AD;
  }

  @Override
  public void loadAd() {
    // A controller that already holds a valid ad makes loadAd return without another preload.
    if (videoController != null && isReady()) {
      LogUtil.info("video ad is already.");
      return;
    }

    if (videoController == null) {
      AdEventDispatcher.getInstance().clearAll();
      videoController = new VideoAdController(activity, this);
      videoController.setFullVideoMode(isFullScreen());
      // The stored listener is copied onto the new controller only when one has been set.
      if (listener != null) {
        videoController.setAdListener(listener);
      }
    }
    videoController.setActivity(activity);

    // Command 46 starts the preload; when forced is false and the device is not on Wi-Fi, only a
    // log line is written.
    if (forced || NetworkUtils.isWifi(AppUtils.appContext)) {
      // 预加载视频
      videoController.executeCommand((byte) 46);
    } else {
      LogUtil.info("未连接Wi-Fi, 不进行预加载");
    }
  }

  public boolean isReady() {
    if (videoController != null) {
      // With no controller, because none was created or release ran, the ad is never ready.
      return videoController.hasValidAd();
    }

    return false;
  }

  @Override
  public String getAdUnitID() {
    return adUnitId;
  }

  @Override
  public void setAdUnitID(String id) {
    adUnitId = id;
  }

  @Override
  public int getAdWidth() {
    // Both size getters return 0 whatever the ad's state.
    return 0;
  }

  @Override
  public int getAdHeight() {
    return 0;
  }

  /** 将给定视图从父布局中移除 **/
  public void removeFromParents() {
    // Unlike release, this keeps the controller and window, so the same view can be added to a new
    // parent.
    if (this.parentLayout != null) {
      this.parentLayout.removeView(videoWindow);
    }

    if (this.parentGroup != null) {
      this.parentGroup.removeView(videoWindow);
    }
  }

    public void detachFromContainers() {
        if(parentLayout != null){
            parentLayout.removeView(videoWindow);
        }

        if(parentGroup != null){
            parentGroup.removeView(videoWindow);
        }
    }

  /**
   * 播放已准备好的视频
   */
  public void playAlreadyPreparedVideo() {
    // If the controller is null, because no window was prepared or release ran, the call only
    // logs.
    if (videoController != null) {
      if (videoController.isReadyToPlay()) {
        videoController.autoPlayPreparedVideo();
      } else {
        LogUtil.error("Ad video not ready to play");
        // With no listener set, the error is only logged.
        if (videoController.getAdListener() != null) {
          videoController.getAdListener().onPlayError(this, VideoAdService.ERROR_AUTO_PLAY);
        }
      }
    } else {
      LogUtil.info("mVideoController is null" + " " + "请在播放窗口准备完成后调用");
    }
  }

  /**
   * 播放结束
   */
  public void onPlayFinished() {
    LogUtil.info("onPlayFinished");
  }
}
