/*
 * Handles events while an ad is being requested or its resources are downloading, and decides at
 * event 22 whether playback starts now or waits. Events 33 and 58 either request the ad or, when a
 * response is already held, call handleEvent with 47 directly, so the download starts within this
 * call instead of going back through the machine. Event 47 fetches the preview picture and the ad
 * resources. On failure, 31 shows an error dialog in full video mode or otherwise forwards 56,
 * which shows the retry layout. Event 57 then returns to idle and sends 45 again, which brings the
 * machine back here.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.request.VideoAdBean;
import com.nordaza.ads.video.widget.VideoDialog;

/**
 * Loading state; it is entered from idle before any request or download starts.
 */
public class StateLoading extends State {
    private final StateMachine stateMachine;

    public StateLoading(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateLoading";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StateLoading VideoController is null.");
            return;
        }
        // Event 58 acts only when windowMode and videoLoaded are both true; otherwise it is
        // ignored.
        if(event == 58){
            if (controller.windowMode && controller.videoLoaded){
                LogUtil.info("从预加载模式失败切换过来，重新请求广告");
                if (controller.adResponse == null) {
                    controller.requestAd();
                    controller.reportStart();
                } else {
                    // This is a direct call rather than sendEvent, so the event 47 branch below
                    // runs in this state before the play-window bean is set.
                    handleEvent((byte) 47, controller.adResponse);
                    controller.videoWindow.getVideoPlayWindow().setVideoAdBean(controller.getCurrentAdBean());
                }
            }
        }else if (event == 22) {
            // When the video is visible, the local file of the current ad bean is played, the
            // picture refreshed and sound started, and only then does the state become playing.
            // When it is hidden, the machine waits in StateLoadingWaitingPlay, whose event 22
            // handler returns it here.
            if (controller.videoVisible) {
                controller.videoWindow.playVideoUrl(controller.getCurrentAdBean().resourceLocalPath);
                controller.refreshPicture();
                controller.videoWindow.startSound();
                LogUtil.info("enterPlayWindow");
                stateMachine.setStatePlaying();
            } else {
                stateMachine.enterWaitingPlayState();
            }
            // The end time goes into a static field on ReportTask and is recorded on both the
            // visible and the waiting path.
            ReportTask.endTime = System.currentTimeMillis();
        } else if (event == 31) {
            LogUtil.error("stateLoading 广告请求失败");
            // Without an activity or a window, a failure is only logged. In full video mode a
            // dialog is shown; otherwise the retry path of event 56 is used.
            if (controller.activity != null && controller.videoWindow != null) {
                if (controller.isFullVideoMode()) {
                    controller.videoWindow.showVideoDialog(controller.activity, "", VideoDialog.NoticeType.ERROR_LOAD_VIDEO,
                            controller);
                } else {
                    stateMachine.sendEvent((byte) 56);
                }
            }
        } else if (event == 24 && controller.activity != null && controller.videoWindow != null) {
            controller.videoWindow.showVideoDialog(controller.activity, "", VideoDialog.NoticeType.EXIT_NOTICE, controller);
        }
        // A second if-chain starts here. Its events differ from those of the chain above, so each
        // event still reaches at most one branch.
        if (event == 33) {
            if (controller.adResponse == null) {
                LogUtil.info("stateLoading 还没有广告先请求广告");
                controller.requestAd();
                controller.reportStart();
            } else {
                LogUtil.info("stateLoading 已经有广告直接下载");
                handleEvent((byte) 47, controller.adResponse);
                controller.videoWindow.getVideoPlayWindow().setVideoAdBean(controller.getCurrentAdBean());
            }
        } else if (event == 47) {
            controller.downloadPreviewPicture(controller.adResponse);
            // The preview uses controller.adResponse while the resources use the cast argument; on
            // the event 33 and 58 paths both are the same object.
            controller.downloadAdResources((AdResponse) arg);
        } else if(event == 52){
            if (controller.videoWindow != null){
                controller.videoWindow.refreshWebView();
                controller.playable = true;
            }
        } else if (event == 53){
            if (controller.videoWindow != null){
                controller.videoWindow.refreshWebView();
                controller.playable = false;
            }
        }  else if (event == 56){
            LogUtil.info("stateLoading EVENT_ERROR_NET");
            if(controller.activity != null && controller.videoWindow != null) {
                controller.videoWindow.showRetryLayout();
                if (controller.adListener != null) {
                    // This state reports 404, whereas the same network error in idle reports 204.
                    controller.adListener.onPlayError(controller.videoAd, 404);
                }
            }
        } else if (event == 57){
            // The machine goes back to idle first, so the event 45 sent below is handled by
            // StateIdle, which returns to loading. Without a network, the machine stays idle.
            stateMachine.enterIdleState();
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
            // In this state a successful request leads through event 33 to the direct download
            // above.
            stateMachine.sendEvent((byte) 33);
        } else if(event == 62) {
            LogUtil.info("广告预请求失败，重新请求广告");
            stateMachine.sendEvent((byte) 31);
        }
    }
}
