package com.nordaza.ads.video.api;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.util.Logger;

/**
 * <strong>窗口视频广告类</strong>
 */
public class WindowVideoAd extends VideoAd{

    /**
     * 构造
     * 
     * @param activity
     * @param adUnitID
     */
    protected WindowVideoAd(final Activity activity, final String adUnitID) {
        super(activity, adUnitID, false);
    }

    /**
     * 显示窗口视频广告
     * 
     * @param activity
     * @param layout
     */
    public void showVideo(final Activity activity, final RelativeLayout layout) {
        if (activity == null) {
            Logger.error("context is null");
            return;
        }
        if (android.os.Build.VERSION.SDK_INT < 14) {
            Logger.error("暂时不支持android4.0以下机型");
            return;
        }
        // A second showVideo while a window is active only logs; a null controller (after release)
        // lets it attach again.
        if (videoController == null || videoController.activeWindow == null) {
            attachWindow(activity, layout);
        } else {
            Logger.info("当前视频广告处于展示中，不能重复 showVideo ");
        }
    }
    
    /**
     * 由开发者在App的onPause方法中调用
     */
    public void onPause() {
        if (this.videoController != null) {
            // Event codes 35 and 36 are the controller's pause and resume events; both are ignored
            // once released.
            this.videoController.handleEvent(35);
        }
    }

    /**
     * 由开发者在App的onResume方法中调用
     */
    public void onResume() {
        if (this.videoController != null) {
            this.videoController.handleEvent(36);
        }
    }
    
    /**
     * 挂载到宿主布局
     * @param activity
     * @param layout
     */
    private void attachWindow(Activity activity, RelativeLayout layout){
        this.windowActivity = activity;
        this.hostLayout = layout;
        
        RelativeLayout rView = prepareWindowLayout(activity, layout);
        // Removes the window from its earlier parents first, since a view with a parent cannot be
        // added to the layout.
        detachFromContainers();
        layout.addView(rView); // 嵌入用户窗口中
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

    private RelativeLayout initWindowVideoView(Activity activity, ViewGroup videoLayout) {
        createVideoView(activity, videoLayout);
        // Window mode 2; unlike initVideoView, no listener is copied here, so one must be set
        // through setVideoAdListener.
        videoController.setPlayMode(2);
        videoController.dispatchAction((byte) 21);
        return videoWindow;
    }

    public void closeVideoAndRebuild() {
        // 这时候VideoWindow没有被封装在任何activity中，可以直接将其去掉
        release();
        Logger.info("clickCloseVideo");
        
        // release() has nulled the window, so the rebuild creates a new window and controller in
        // the same host layout.
        rebuildWindow();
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
    
    protected void rebuildWindow() {
        // 在主线程中重新创建窗口
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                // Uses the activity and layout stored by the last attachWindow; it must have run
                // at least once, or hostLayout is null.
                attachWindow(windowActivity, hostLayout);
                Logger.info("createNewVideoAdWindows");
            }
        });
    }
    
    
}
