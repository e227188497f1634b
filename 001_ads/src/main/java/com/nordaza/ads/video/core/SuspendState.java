package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.Logger;

/**
 * State whose close command reports the event, closes the ad and leaves the state machine.
 */
public class SuspendState extends VideoState {

    private final StateMachine stateMachine;

    public SuspendState(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateSuspend.";
    }

    @Override
    public void onCommand(byte command, Object arg) {
        final VideoController controller = stateMachine.getController();
        if(controller == null) {
            Logger.error("StateDetail VideoController is null.");
            return;
        }

        if (24 == command) {
            if (controller.activity != null) {
                // The event is reported only while an activity exists, but exit always runs.
                controller.reportEvent(208);
                controller.closeAd();
            }
            stateMachine.setStateIdle();
        } else if (27 == command) {
            controller.replay();
        } else if (32 == command) {
            if (controller.activity != null) {
                // Only the first download URL is used.
                controller.installApk(controller.getVideoAd().downloadUrls.get(0));
            }
        } else if (37 == command) {
            Logger.info("安装成功 " + arg);
            if (arg != null && arg instanceof String) {
                controller.onApkInstalled((String) arg);
            }
        } else if (38 == command) {
            if (controller.activity != null) {
                controller.notifyEvent(206);
                // Listeners are told at once, and the report follows one second later.
                controller.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controller.reportEvent(206);
                    }
                }, 1000);
            }
        } else if (39 == command) {
            if (controller.activity != null) {
                controller.notifyEvent(205);
                controller.reportEvent(205);
            }
        } else if (41 == command) {
            controller.reverseScreen();
        } else if (49 == command) {
            controller.onUrlFinished((String) arg);
        } else if (52 == command) {
            // 52 and 53 rebuild the web view for landscape and portrait; the flag changes only
            // when a window exists.
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.landscape = true;
            }
        } else if (53 == command) {
            if (controller.videoWindow != null) {
                controller.videoWindow.reloadWebView();
                controller.landscape = false;
            }
        }
    }
}
