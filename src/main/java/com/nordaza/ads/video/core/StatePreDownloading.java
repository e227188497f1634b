/*
 * Handles state-machine events while ad assets are being pre-downloaded, reading and updating
 * shared fields on the controller that the state machine supplies. Event 33 starts the picture and
 * resource downloads, event 22 reports success and moves to the preloaded state, and event 31
 * records failure and re-dispatches as event 56 to surface an error. Several branches call
 * sendEvent, so one incoming event can chain into others: 61 becomes 33 and 62 becomes 31. A play
 * click (45) switches to loading, and if preloading had already failed it sends 58 right after the
 * switch.
 */
package com.nordaza.ads.video.core;

import android.view.View;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.request.VideoAdBean;

/**
 * 等待预下载物料
 */
public class StatePreDownloading extends State {

    /**
     * The machine is kept instead of the controller, and each event looks the controller up again.
     */
    private final StateMachine stateMachine;

    public StatePreDownloading(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StatePreDownloading";
    }


    @Override
    public void handleEvent(byte event, Object arg) {
        // A null controller leaves nothing to act on, so the event is dropped with only an error
        // log.
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StatePreDownloading VideoController is null.");
            return;
        }


        if (event == 33) { // 预下载广告资源
            LogUtil.info("预下载广告资源");

            // The preview picture is requested before the ad resources, and both come from the
            // controller's current adResponse.
            controller.downloadPreviewPicture(controller.adResponse);
            controller.downloadAdResources(controller.adResponse);

            // 在预加载中预下载的时候，点击播放按钮进入全屏
            if (controller.isFullVideoMode() && controller.videoWindow != null && controller.activity != null) {
                controller.videoWindow.showLoadingView();
                stateMachine.setStateLoading();
                LogUtil.info("预加载中进入了全屏模式");
            }

            return;
            // 视频广告预下载成功
        } else if (event == 22) {
            LogUtil.info("预加载视频成功");
            // Event 45 tests this flag, so it must be cleared on success, or a later play click
            // would be treated as a failed preload.
            controller.preloadFailed = false;
            if (controller.adListener != null) {
                controller.adListener.onLoadSuccess(controller.videoAd);
            }
            // The state is switched before the fullscreen check, so event 45 sent below is
            // processed with the preloaded state current and does not loop back into this class.
            stateMachine.setStatePreLoaded();

            // 全屏预加载
            if (controller.isFullVideoMode() && controller.videoWindow != null) {
                stateMachine.sendEvent((byte) 45);
            }
            return;
            // 播放按钮点击事件
        } else if (event == 45) {  // 预下载时点击播放
            controller.videoWindow.showLoadingView();
            stateMachine.setStateLoading();
            LogUtil.info("预加载中点击了播放按钮");
            // The flag set by event 31 means the download already failed, so 58 is sent at once
            // after entering loading.
            if (controller.preloadFailed) {
                stateMachine.sendEvent((byte) 58);
            }

            return;
        } else if (event == 21) {
            controller.refreshPicture();

            if (controller.videoWindow != null) {
                controller.videoWindow.getVideoPlayWindow().setVideoAdBean(controller.getCurrentAdBean());
            }

            // When getVideoProperty() returns 1 no ready callback is made; otherwise readyToPlay
            // is set and onReadyPlay fires only while the video window is visible.
            if (controller.getVideoProperty() != 1) {
                if (controller.videoWindow != null && controller.videoWindow.getVisibility() == View.VISIBLE) {
                    controller.readyToPlay = true;
                    if (controller.adListener != null) {
                        controller.adListener.onReadyPlay(controller.videoAd);
                    }
                }
            }
            return;
        } else if (event == 31) { // 当前状态出现错误

            LogUtil.info("预加载时下载资源遇到错误");
            // The flag stays true until a later event 22 clears it, so a play click after this
            // failure is routed straight to event 58.
            controller.preloadFailed = true;
            if (controller.adListener != null) {
                controller.adListener.onLoadFailed(controller.videoAd, 400);
            }

            // The listener hears about the load failure first, then event 56 decides whether the
            // failure is also shown as a play error.
            stateMachine.sendEvent((byte) 56);

            return;

        } else if (event == 56) { // 网络出错

            // Only small-window mode with an activity and window present, and only when a play was
            // requested early, reports anything; in full-video mode this event does nothing here.
            if (controller.activity != null && controller.videoWindow != null
                    && !controller.isFullVideoMode()) {
                if (controller.isAutoPlayPending()) { // 提前点击了广告播放按钮的
                    LogUtil.info("手动加载播放遇到网络错误");
                    // 小窗广告时才回调出错
                    if (controller.adListener != null) {
                        // Two onPlayError calls are made, 404 and then 204, with the retry layout
                        // shown between them.
                        controller.adListener.onPlayError(controller.videoAd, 404);
                    }
                    // 预加载被卡住了，点击播放时才报错
                    controller.videoWindow.showRetryLayout();
                    if (controller.adListener != null) {
                        controller.adListener.onPlayError(controller.videoAd, 204);
                    }

                }
            }
            return;
        } else if (event == 57) { // 重试
            // The machine returns to idle first; without a network it stays idle and only logs.
            stateMachine.enterIdleState();
            if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {

                if (controller.videoWindow != null) {
                    VideoAdBean bean = controller.getCurrentAdBean();
                    if (bean != null) {
                        controller.videoWindow.setVideoPicture(bean.picture);
                        controller.videoWindow.getVideoPlayWindow().setVideoAdBean(bean);
                    }

                    controller.videoWindow.showPlayLayout();

                    // Idle is now current, so this play event is handled by the idle state rather
                    // than by this class.
                    stateMachine.sendEvent((byte) 45);
                }
            } else {
                LogUtil.info("当前网络不可用，重试请求失败");
            }

            return;
        } else if (event == 61) {
            LogUtil.info("成功请求到广告");
            stateMachine.sendEvent((byte) 33);
            return;
        } else if (event == 62) {
            LogUtil.info("广告预请求失败，重新请求广告");
            stateMachine.sendEvent((byte) 31);
            return;
        } else if (event == 52) {
            // Events 52 and 53 only refresh the web view and set playable to true or false; they
            // reach the method end without an explicit return.
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshWebView();
                controller.playable = true;
            }
        } else if (event == 53) {
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshWebView();
                controller.playable = false;
            }
        }
    }
}
