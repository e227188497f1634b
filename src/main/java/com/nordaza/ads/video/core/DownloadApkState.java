/*
 * Handles the video ad controller's events while the state machine is in its download-APK state,
 * fetching the controller from the machine on each event. Events 24 and 34 leave the state through
 * exitDownloadApkState, and 34 first hides the loading view. Event 31 also leaves, but only after
 * it hides the loading view and shows the download-error dialog. Events 52 and 53 reload the web
 * view and set the controller's playable flag.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.video.widget.VideoDialog;

public class DownloadApkState extends State {
    private final StateMachine stateMachine;

    public DownloadApkState(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateDownloadApk.";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        // The controller is looked up on every event instead of being stored, so a null result
        // ends handling with only a log entry.
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            Logger.error("StateDownloadApk VideoController is null.");
            return;
        }
        if (31 == event) {
            // Without both an activity and a window, event 31 does nothing at all, and the machine
            // stays in this state.
            if (controller.activity != null && controller.videoWindow != null) {
                controller.videoWindow.hideLoadingView();
                controller.videoWindow.showVideoDialog(controller.activity, "", VideoDialog.NoticeType.ERROR_DOWNLOAD_APP, controller);
                stateMachine.exitDownloadApkState();
            }
        } else if (24 == event){
            stateMachine.exitDownloadApkState();
        } else if (34 == event){
            controller.videoWindow.hideLoadingView();
            stateMachine.exitDownloadApkState();
        } else if (event == 52) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.playable = true;
            }
        } else if (event == 53) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.playable = false;
            }
        }
    }
}
