/*
 * Handles events of the install state. Event 8 logs the installed package and returns to display.
 * Event 7 passes the click to the controller and resets its state, event 26 switches to playing
 * and resumes the video, and event 9 hides the view.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateInstall implements AdState {

    private StateMachine machine;

    public StateInstall(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleCommand(byte event, Object obj) {
        VideoNativeAdController controller = machine.getController();
        if (controller == null) {
            LogUtil.error("stateIdle NativeAdController is null.");
            return;
        }
        if (event == 9) {
            controller.hideAdView();
        } else if (event == 8) {
            // obj is cast without a check, so event 8 must carry a String or null.
            String pkgName = (String) obj;
            LogUtil.info("install done " + pkgName);
            machine.toDisplay();
        } else if (event == 7) {
            controller.handleClick();
            controller.resetAdState();
        } else if (event == 26){
            LogUtil.debug("StateDisplay start play video.");
            machine.toPlaying();
            controller.adView.resumeVideo();
        }
    }

    @Override
    public String toString() {
        return "StateInstall";
    }
}
