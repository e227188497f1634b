/*
 * Waits for the ad request result: event 4 moves to the receive state and starts the preload, and
 * event 3 returns to idle. Other events are ignored.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateRequestAd implements AdState {

    private StateMachine machine;

    public StateRequestAd(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleCommand(byte event, Object obj) {
        VideoNativeAdController controller = machine.getController();
        if (controller == null) {
            LogUtil.error("StateRequestAd NativeAdController is null.");
            return;
        }

        if (event == 4) {
            // The state changes first, so events raised during preLoadAd reach StateReceiveAd.
            machine.toReceiveAd();
            controller.preLoadAd();
        } else if (event == 3) {
            machine.toIdle();
        }
    }

    @Override
    public String toString() {
        return "StateRequestAd";
    }
}
