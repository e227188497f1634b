package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.ad.AdState;

public class ReadyState implements AdState {

    private InterstitialController controller = null;

    public ReadyState(InterstitialController c) {
        controller = c;
    }

    @Override
    public void handleCommand(byte commandType, Object obj) {
        switch (commandType) {
            case 1: { // display ad
                // Switching to display before launching means a repeated display command no longer
                // reaches this launch branch.
                controller.setState(controller.displayState);
                controller.launchActivity();
                break;
            }
            default: {
            }
        }
    }

    @Override
    public String toString() {
        return "StateReady";
    }

}
