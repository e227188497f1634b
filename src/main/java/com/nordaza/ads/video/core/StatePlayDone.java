/*
 * Handles events after playback has ended. Event 22 restores the full-screen activity if needed
 * and shows the cover again. Event 45 hands off to controller.onVideoReady. Events 52 and 53
 * rebuild the web view and set playable.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * State that follows a finished playback.
 */
public class StatePlayDone extends State {
    private final StateMachine stateMachine;

    public StatePlayDone(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StatePlayDone";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StatePlayDone VideoController is null.");
            return;
        }

        if (event == 22) {
            // The full-screen activity is restored only when fullScreen is set; the cover is shown
            // in either case.
            if (controller.fullScreen) {
                controller.videoAd.recoverFromActivity(controller.activity);
            }
            controller.videoWindow.showCoverLayout();
        } else if (event == 45) {
            controller.onVideoReady();
        } else if (event == 52) {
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
