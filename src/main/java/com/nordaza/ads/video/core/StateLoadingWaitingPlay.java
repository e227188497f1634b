/*
 * Parks a loaded ad whose video was not visible when loading finished, and resumes it later. Event
 * 22 shows the loading layout and puts the machine back into StateLoading, where 22 starts
 * playback if the video is now visible. Event 36 moves the machine to idle and then sends 22.
 * Events 52 and 53 only rebuild the web view and set playable.
 */
package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * State entered from StateLoading when the resources are ready but controller.videoVisible is
 * false.
 */
public class StateLoadingWaitingPlay extends State {
    private final StateMachine stateMachine;

    public StateLoadingWaitingPlay(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public String toString() {
        return "StateLoadingWaitingPlay";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        VideoAdController controller = stateMachine.getController();
        if (controller == null) {
            LogUtil.error("StateLoadingWaitingPlay VideoController is null.");
            return;
        }
           // The state changes to idle before event 22 is sent, so 22 is handled by the idle
           // state, not the branch below.
           if (event == 36) {
            stateMachine.enterIdleState();
            stateMachine.sendEvent((byte) 22);
        }  else if (event == 22) {
               // The loading layout is shown before the state changes back, so the window matches
               // StateLoading when it handles the next event 22.
               controller.videoWindow.showLoadingLayout();
               stateMachine.setStateLoading();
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
