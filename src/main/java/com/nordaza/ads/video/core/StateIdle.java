/*
 * Handles the byte-coded events a video ad receives while idle: it shows the cover, may request an
 * ad early, and moves to the loading state on event 45. Each call reads the controller from the
 * shared StateMachine. The handlers read and write controller fields that other states also use,
 * such as adResponse, windowMode, readyToPlay and playable. Several branches only translate one
 * event into another through sendEvent: 61 becomes 33, 62 becomes 31, and 31 can lead to 56. What
 * a forwarded event does therefore depends on the state the machine is in when it is handled. If
 * the controller is null, every event is logged and dropped.
 */
package com.nordaza.ads.video.core;

import android.view.View;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.request.VideoAdBean;

/**
 * Idle state; the cover screen is shown and no playback or download has started yet.
 */
public class StateIdle extends State {
    /**
     * Machine that owns this state; it supplies the controller and receives forwarded events and
     * state changes.
     */
    private StateMachine stateMachine;

    public StateIdle(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateIdle";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        // The controller is fetched on each event rather than kept in a field, so a null
        // controller is caught every time.
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("stateIdle VideoController is null.");
            return;
        }
        if (event == 21) {
            LogUtil.info("stateIdle EVENT_ENTER");
            // Without mounted external storage, a toast is shown and the method returns at once,
            // so neither the cover nor an ad request nor the auto-play event 45 happens.
            if(!AppUtils.isExternalStorageMounted()){
                AppUtils.showToast(controller.getContext(), "No SDCard!");
                return;
            }
            // The cover is shown even when there is no current ad bean; the picture and
            // play-window bean are only set when one exists.
            if (controller.videoWindow != null){
                VideoAdBean adBean = controller.getCurrentAdBean();
                if (adBean != null){
                    controller.videoWindow.setVideoPicture(adBean.picture);
                    controller.videoWindow.getVideoPlayWindow().setVideoAdBean(adBean);
                }
                controller.videoWindow.showCoverLayout();
            }
            // All four conditions must hold before an ad is requested ahead of a click. For
            // example, if property is 0, windowMode is false, adResponse is null and the device is
            // on Wi-Fi, the ad is requested and the start is reported. On mobile data nothing is
            // requested until event 45 arrives.
            if ((!controller.windowMode) && (controller.getVideoProperty() != 1) && (controller.adResponse == null) && (NetworkUtils.isWifi(AppUtils.appContext))){
                LogUtil.info("为准备自动播放预先请求广告");
                controller.requestAd();
                controller.reportStart();
            }
            //视频autoplay为1，表示需要自动播放
            if (controller.getVideoProperty() == 1){
                // With property 1, the play path below runs at once, just as it does for a user
                // click.
                stateMachine.sendEvent((byte) 45);
            }
        } else if (event == 45) {
            // The machine enters loading before the request or download is started, so the
            // resulting events, and event 47 below, reach StateLoading.
            controller.videoWindow.showLoadingLayout();
            stateMachine.setStateLoading();
            // Without a response the ad is requested first. With one, event 47 starts the download
            // directly, because StateLoading handles 47 by downloading.
            if (controller.adResponse == null) {
                LogUtil.info("EVENT_CLICK_PLAY 还没有广告先请求广告");
                controller.requestAd();
                controller.reportStart();
            } else {
                LogUtil.info("EVENT_CLICK_PLAY 已经有广告直接下载");
                stateMachine.sendEvent((byte) 47, controller.adResponse);
                controller.videoWindow.getVideoPlayWindow().setVideoAdBean(controller.getCurrentAdBean());
            }
        } else if (event == 60){
            // Unlike the event 45 path, this branch reports the start before it requests the ad.
            stateMachine.getController().reportStart();
            stateMachine.getController().requestAd();
        } else if(event == 46){
            LogUtil.info("预加载广告资源");
            // windowMode is set before event 60 is sent. That way the later success event 61
            // switches to the pre-downloading state, and a failure 31 takes the no-retry branch.
            stateMachine.getController().windowMode = true;
            stateMachine.sendEvent((byte) 60);
        }else if (event == 33) {
            // The preview picture is downloaded in every case. onReadyPlay fires and readyToPlay
            // is set only when a listener and window exist, the controller is not in full video
            // mode and the window is visible.
            controller.downloadPreviewPicture(controller.adResponse);
            if (controller.adListener != null && controller.videoWindow != null && !controller.isFullVideoMode()&& controller.videoWindow.getVisibility() == View.VISIBLE) {
                controller.readyToPlay = true;
                controller.adListener.onReadyPlay(controller.videoAd);
            }
        } else if (event == 31){
            LogUtil.error("stateIdle 广告资源请求失败");
            // onLoadFailed reports 400 whenever a listener exists. After that, window mode adds
            // onPlayError 204 and stops. Otherwise, when the window is visible and the controller
            // is not in full video mode, readyToPlay is set, onReadyPlay fires and event 56
            // follows.
            stateMachine.getController().notifyAdReady();
            if (controller.adListener != null) {
                controller.adListener.onLoadFailed(controller.videoAd, 400);
            }
            //Window模式没有重试，直接报错
            if (controller.windowMode){
                if (controller.adListener != null) {
                    controller.adListener.onPlayError(controller.videoAd, 204);
                }
            } else if (controller.adListener != null && controller.videoWindow != null&& !controller.isFullVideoMode()&&controller.videoWindow.getVisibility() == View.VISIBLE) {
                controller.readyToPlay = true;
                controller.adListener.onReadyPlay(controller.videoAd);
                stateMachine.sendEvent((byte) 56);
            }
        } else if (event == 56){
            // Nothing happens without an activity and a window, or in full video mode. The retry
            // layout appears only when an auto-play is pending, but error 204 is reported whenever
            // a listener exists.
            if (controller.activity != null && controller.videoWindow != null&&!controller.isFullVideoMode()) {
                if (controller.isAutoPlayPending()){
                    controller.videoWindow.showRetryLayout();
                }
                if (controller.adListener != null) {
                    controller.adListener.onPlayError(controller.videoAd, 204);
                }

            }
        } else if (event == 57){
            // A retry needs a network. It restores the picture and bean, shows the play layout,
            // and then goes through event 45, which moves the machine to loading. Without a window
            // nothing happens even when a network is available.
            if(NetworkUtils.isNetworkAvailable(AppUtils.appContext)){
                if (controller.videoWindow != null){
                    VideoAdBean adBean = controller.getCurrentAdBean();
                    if (adBean != null){
                        controller.videoWindow.setVideoPicture(adBean.picture);
                        controller.videoWindow.getVideoPlayWindow().setVideoAdBean(adBean);
                    }
                    controller.videoWindow.showPlayLayout();
                    stateMachine.sendEvent((byte) 45);
                }
            } else {
                LogUtil.info("当前网络不可用，重试请求失败");
            }
        } else if(event == 61) {
            LogUtil.info("成功请求到广告");
            // In window mode the state changes before event 33 is sent, so 33 is handled by the
            // pre-downloading state instead of the branch above.
            if(controller.windowMode) {
                stateMachine.enterPreDownloadingState();
                LogUtil.info("切换到预加载状态");
            }
            stateMachine.sendEvent((byte) 33);
        } else if(event == 62) {
            LogUtil.info("广告预请求失败，重新请求广告");
            // A failed pre-request is treated exactly as a request failure (event 31).
            stateMachine.sendEvent((byte) 31);
        } else if(event == 52){
            // Events 52 and 53 rebuild the web view at the current screen size and set playable to
            // true or false respectively. They do nothing without a window.
            if (controller.videoWindow != null){
                controller.videoWindow.refreshWebView();
                controller.playable = true;
            }
        } else if (event == 53){
            if (controller.videoWindow != null){
                controller.videoWindow.refreshWebView();
                controller.playable = false;
            }
        }

    }
}
