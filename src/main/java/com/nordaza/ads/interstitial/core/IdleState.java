package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.ad.AdState;

public class IdleState implements AdState {

    private InterstitialController controller = null;

    public IdleState(InterstitialController c) {
        controller = c;
    }

    @Override
    public void handleCommand(byte commandType, Object obj) {
        switch (commandType) {
            case 2: { // load ad
                controller.setState(controller.loadingState);
                controller.fetchAd();
                break;
            }
            default: {
            }
        }
    }

    @Override
    public String toString() {
        return "StateIdle";
    }

}
