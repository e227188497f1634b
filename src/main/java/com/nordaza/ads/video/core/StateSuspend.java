/*
 * Routes the events that arrive while playback is suspended: closing, resuming, download clicks,
 * app launch, install notices and progress or URL reports. Events 24 and 26 return the machine to
 * idle; 26 does so only when both an activity and a window exist. Events 50, 54 and 55 dismiss the
 * dialog, resume the player and set the state back to playing. Event 38 delays its close by one
 * second on the controller's main handler.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.video.api.VideoAdService;

/**
 * State that handles events while playback is suspended: the end page and the paused state with its
 * dialog.
 */
public class StateSuspend extends State {
    /**
     * Machine that supplies the controller and receives the idle and playing transitions.
     */
    private final StateMachine stateMachine;

    public StateSuspend(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateSuspend.";
    }

    @Override
    public void handleEvent(final byte event, Object arg) {
        // The controller is final because the delayed Runnable for event 38 captures it.
        final VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StateDetail VideoController is null.");
            return;
        }

        // The video is closed and the start reported only with an activity, but the machine
        // returns to idle in every case.
        if (event == 24) {
            if(controller.activity != null){
                controller.finishVideo(VideoAdService.PLAYDONE_CLOSEDETAIL);
                controller.reportVideoStart();
            }
            stateMachine.enterIdleState();
        } else if (event == 27) {
            controller.onVideoReady();
        } else if(event == 32) {
            if(controller.activity !=null){
                // Only the first click URL is used. An empty list throws here.
                controller.processDownloadClick(controller.getCurrentAdBean().clickUrls.get(0));
            }
        } else if (event == 37) {
            LogUtil.info("安装成功 " + arg);
            if (arg != null && arg instanceof String){
                controller.onInstallFinished((String) arg);
            }
        } else if (event == 38) {
            if (controller.activity != null) {
                // Click code 206 is reported at once, while finishVideo(206) runs 1000 ms later on
                // the main handler, even if the state has changed by then.
                controller.notifyClick(206);
                controller.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controller.finishVideo(206);
                    }
                }, 1000L);
            } 
        } else if (event == 39) {
            if (controller.activity != null) {
                // Launching the app reports the click and closes the video immediately, with no
                // delay as there is for event 38.
                controller.notifyClick(VideoAdService.LAUNCH_APP);
               controller.finishVideo(VideoAdService.LAUNCH_APP);
            }
        } else if (event == 41) {
            controller.reportPlayProgress();
        } else if (event == 49) {
            // The argument is cast to String without a check; a null argument passes through as
            // null.
            controller.reportDownloadUrl((String) arg);
        } else if(event == 52) {
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshWebView();
                controller.playable = true;
            }
        } else if (event == 53) {
            if (controller.videoWindow != null) {
                controller.videoWindow.refreshWebView();
                controller.playable = false;
            }
        } else if (event == 26) {
            // This repeats StatePlaying's completion handling, but here the close uses
            // cancelAndFinish. The move to idle happens only when both an activity and a window
            // exist.
            controller.reportVideoEnd();
            // 视频播放完成
            controller.errorCode = 402;
            if (controller.activity != null && controller.videoWindow != null) { // 关闭界面
                controller.cancelAndFinish();
                stateMachine.enterIdleState();
            }

        } else if (event == 50) {
            // Events 50 and 54 are identical; 55 also needs an activity and additionally collects
            // the logo URLs.
            if (controller.videoWindow != null) {
                controller.cancelVideoDialog();
                controller.videoWindow.resumePlayback();
                stateMachine.setStatePlaying();
            }
        } else if (event == 54) { // 继续播放
            if (controller.videoWindow != null) {
                controller.cancelVideoDialog();
                controller.videoWindow.resumePlayback();
                stateMachine.setStatePlaying();
            }
        } else if (event == 55) {
            if (controller.activity != null && controller.videoWindow != null) {
                controller.cancelVideoDialog();
                controller.videoWindow.resumePlayback();
                stateMachine.setStatePlaying();
                // The dialog is closed, playback resumes and the state returns to playing before
                // the logo URLs are collected.
                controller.collectLogoUrls(controller.adResponse);
            }
        } else if (event == 29) {
            // Unlike StatePlaying, event 29 here only rebuilds the web view and posts no show
            // task.
            if (controller.activity != null && controller.videoWindow != null) {
                controller.videoWindow.refreshWebView();
            }
        }
    }

}
