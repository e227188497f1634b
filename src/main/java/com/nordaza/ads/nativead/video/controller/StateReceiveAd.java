/*
 * Handles events while the controller preloads an ad. Event 5 passes an AdResource to the
 * controller, or only signals completion when obj is not one. Event 1 shows the view and moves to
 * display, and event 10 reports the failed preload and returns to idle.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.download.AdResource;

public class StateReceiveAd implements AdState {

    private StateMachine machine;

    public StateReceiveAd(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleCommand(byte event, Object obj) {
        VideoNativeAdController controller = machine.getController();
        if (controller == null) {
            LogUtil.error("StateReceiveAd NativeAdController is null.");
            return;
        }
        if (event == 5) {
            if (obj != null && (obj instanceof AdResource)) {
                controller.onPreloadDone((AdResource) obj);
            } else {
                controller.notifyPreloadDone();
            }
        } else if (event == 1) {
            controller.showAdView();
            machine.toDisplay();
        } else if (event == 10) {
            controller.onPreloadFailed();
            machine.toIdle();
        }
    }

    @Override
    public String toString() {
        return "StateReceiveAd";
    }
}
