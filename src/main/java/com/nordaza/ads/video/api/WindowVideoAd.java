/*
 * Inline variant of VideoAd that plays inside a RelativeLayout supplied by the caller. showVideo
 * stores the activity and layout in windowActivity and windowLayout and builds the window once
 * with property 2. It then detaches the window from earlier parents and adds it to the layout. The
 * close methods release the ad and post a rebuild to the main thread that reuses the stored
 * activity and layout, so a fresh window and controller appear in the same place. onPause and
 * onResume forward visibility codes to the controller.
 */
package com.nordaza.ads.video.api;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 窗口形态视频播放广告
 *
 * @方法 resetVideoView() 关闭视频播放并重新创建视频窗口
 * @方法 closeInActivity(Activity activity) 关闭Activity及视频播放并重新创建视频窗口
 */

public class WindowVideoAd extends VideoAd {

  protected WindowVideoAd(Activity activity, String adUnitId) {
    super(activity, adUnitId, false);
  }

  /**
   * 在指定布局中以窗口形式播放视频
   *
   * @param context
   * @param parentLayout
   */
  public void showVideo(Activity context, RelativeLayout parentLayout) {
    if (context == null) {
      LogUtil.error("context is null");
      return;
    }

    if (Build.VERSION.SDK_INT < 14) {
      LogUtil.error("暂时不支持android4.0以下机型");
      return;
    }

    // A controller that already holds a window counts as showing; after release the controller is
    // null, so showing again is allowed.
    if (videoController != null && videoController.videoWindow != null) {
      LogUtil.info("当前视频广告处于展示中，不能重复 showVideo ");
      return;
    }

    showInLayout(context, parentLayout);
  }

  public void onPause() {
    if (videoController != null) {
      videoController.setVideoVisible(35);
    }
  }

  public void onResume() {
    if (videoController != null) {
      videoController.setVideoVisible(36);
    }
  }

  private void showInLayout(Activity activity, RelativeLayout parentLayout) {
    windowActivity = activity;
    windowLayout = parentLayout;
    RelativeLayout wrapLayout = prepareWindowView(activity, parentLayout);
    // The window is removed from any earlier parent before addView, because Android rejects a
    // child that still has a parent.
    removeFromParents();
    parentLayout.addView(wrapLayout);
  }
    
    /**
     * 挂载到宿主布局
     * @param activity
     * @param layout
     */
    private void attachWindow(Activity activity, RelativeLayout layout){
        this.windowActivity = activity;
        this.windowLayout = layout;
        
        RelativeLayout rView = prepareWindowLayout(activity, layout);
        detachFromContainers();
        layout.addView(rView); // 嵌入用户窗口中
    }

  /**
   * 准备窗口布局
   */
  private RelativeLayout prepareWindowView(final Activity context, RelativeLayout parentLayout) {
    // On the first build, the target layout also becomes parentGroup through createVideoView.
    if (videoWindow == null) {
      prepareVideoView(context, parentLayout);
    }
    if (videoController != null) {
      videoController.setActivity(context);
    }

    return videoWindow;
  }

    private RelativeLayout prepareWindowLayout(Activity activity, RelativeLayout videoLayout) {
        if (videoWindow == null) {
            initWindowVideoView(activity, videoLayout);
        }

        if (videoController != null) {
            videoController.setActivity(activity);
        }

        return videoWindow;
    }

  /**
   * 准备视频布局
   */
  private RelativeLayout prepareVideoView(final Activity activity, ViewGroup parentLayout) {
    createVideoView(activity, parentLayout);
    videoController.setVideoProperty(2);
    videoController.executeCommand((byte) 21);
    return videoWindow;
  }

    private RelativeLayout initWindowVideoView(Activity activity, ViewGroup videoLayout) {
        createVideoView(activity, videoLayout);
        videoController.setVideoProperty(2);
        videoController.executeCommand((byte) 21);
        return videoWindow;
    }

  /**
   * 关闭视频播放并重新创建视频窗口
   */
  public void resetVideoView() {
    // release nulls the window and controller, so the posted rebuild creates new ones instead of
    // reusing the closed window.
    release();
    LogUtil.info("clickCloseVideo");
    recreateWindow();
  }

    public void closeVideoAndRebuild() {
        // 这时候VideoWindow没有被封装在任何activity中，可以直接将其去掉
        release();
        Logger.info("clickCloseVideo");
        
        rebuildWindow();
    }

  /**
   * 关闭Activity及视频播放并重新创建视频窗口
   * 
   * @param activity 上下文
   */
  public void closeInActivity(Activity activity) {
    if (activity == null) {
      return;
    }
    // The activity is finished before release, and the rebuild is posted afterwards.
    activity.finish();
    release();
    LogUtil.info("clickCloseVideoInFullActivity");
    recreateWindow();
  }

    public void closeFromFullActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.finish();
        release();
        Logger.info("clickCloseVideoInFullActivity");
        
        rebuildWindow();
    }

  /**
   * 在主线程重新创建视频窗口
   */
  protected void recreateWindow() {
    // The rebuild runs as a later main-thread message and relies on windowActivity and
    // windowLayout having been stored by an earlier showVideo.
    mainHandler.post(
        new Runnable() {
          @Override
          public void run() {
            showInLayout(windowActivity, windowLayout);
            LogUtil.info("createNewVideoAdWindows");
          }
        });
  }
    
    protected void rebuildWindow() {
        // 在主线程中重新创建窗口
        mainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                attachWindow(windowActivity, windowLayout);
                Logger.info("createNewVideoAdWindows");
            }
        });
    }
}
