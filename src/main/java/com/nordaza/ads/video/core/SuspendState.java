/*
 * Handles controller events while the machine is suspended, fetching the controller from the state
 * machine for each event. Event 24 finishes the video with the close-detail code, reports video
 * start and returns the machine to idle. The other events pass clicks, install results, play
 * progress and download URLs on to the controller. Events 52 and 53 reload the web view and set
 * the playable flag.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.video.api.VideoAdService;

public class SuspendState extends State {

    private final StateMachine stateMachine;

    public SuspendState(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateSuspend.";
    }

    @Override
    public void handleEvent(byte command, Object arg) {
        final VideoAdController controller = stateMachine.getController();
        if(controller == null) {
            Logger.error("StateDetail VideoController is null.");
            return;
        }

        if (24 == command) {
            if (controller.activity != null) {
                controller.finishVideo(VideoAdService.PLAYDONE_CLOSEDETAIL);
                controller.reportVideoStart();
            }
            // The machine returns to idle even when the activity is null and nothing was finished.
            stateMachine.enterIdleState();
        } else if (27 == command) {
            controller.onVideoReady();
        } else if (32 == command) {
            if (controller.activity != null) {
                controller.processDownloadClick(controller.getCurrentAdBean().clickUrls.get(0));
            }
        } else if (37 == command) {
            Logger.info("安装成功 " + arg);
            // An argument that is not a String, null included, is ignored.
            if (arg != null && arg instanceof String) {
                controller.onInstallFinished((String) arg);
            }
        } else if (38 == command) {
            if (controller.activity != null) {
                controller.notifyClick(206);
                // Event 38 reports the click with code 206 at once, then finishes the video with
                // the same code one second later on the main handler, after this method has
                // returned.
                controller.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controller.finishVideo(206);
                    }
                }, 1000);
            }
        } else if (39 == command) {
            if (controller.activity != null) {
                controller.notifyClick(VideoAdService.LAUNCH_APP);
                controller.finishVideo(VideoAdService.LAUNCH_APP);
            }
        } else if (41 == command) {
            controller.reportPlayProgress();
        } else if (49 == command) {
            controller.reportDownloadUrl((String) arg);
        } else if (52 == command) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.playable = true;
            }
        } else if (53 == command) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.playable = false;
            }
        }
    }
}
