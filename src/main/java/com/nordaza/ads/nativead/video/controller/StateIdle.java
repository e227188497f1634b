/*
 * Idle state handler: load events 1 and 2 start a load on the controller and move to the request
 * state, and event 9 hides the ad view. Other events are ignored.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateIdle implements AdState {

    private StateMachine machine;
    public StateIdle(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleCommand(byte event, Object obj) {
        VideoNativeAdController controller = machine.getController();
        if (controller == null) {
            LogUtil.error("stateIdle NativeAdController is null.");
            return;
        }
        if (event == 2 || event == 1) {
            controller.loadAd();
            // Further load events then reach the request state, which ignores them.
            machine.toRequestAd();
        } else if (event == 9) {
            controller.hideAdView();
        }
    }

    @Override
    public String toString() {
        return "StateIdle";
    }
}
