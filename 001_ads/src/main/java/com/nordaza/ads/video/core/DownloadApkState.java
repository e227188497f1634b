package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.video.widget.VideoNoticeDialog;

/**
 * State used while an APK downloads; failure, close and command 34 all bring back the previous
 * state.
 */
public class DownloadApkState extends VideoState {

    private final StateMachine stateMachine;

    public DownloadApkState(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateDownloadApk.";
    }

    @Override
    public void onCommand(byte command, Object arg) {
        final VideoController controller = stateMachine.getController();
        if(controller == null) {
            Logger.error("StateDownloadApk VideoController is null.");
            return;
        }

        if (31 == command) { // 下载apk失败
            if (controller.activity != null && controller.videoWindow != null) {
                controller.videoWindow.hideLoadingView();
                controller.videoWindow.showErrorDialog(controller.activity,"", VideoNoticeDialog.NoticeType.ERROR_DOWNLOAD_APP, controller);
                // On failure, the previous state comes back only when an activity and window
                // exist; otherwise this state stays.
                stateMachine.restoreState();
            }
        } else if (24 == command) {  // 关闭
            stateMachine.restoreState();
        }  else if (34 == command) {
            // There is no null check on videoWindow here, unlike the other branches.
            controller.videoWindow.hideLoadingView();
            stateMachine.restoreState();
        } else if (command == 52) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.landscape = true;
            }
        } else if (command == 53) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.landscape = false;
            }
        }
    }
}
