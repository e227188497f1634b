package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.ad.AdState;

public class LoadingState implements AdState {

    private InterstitialController controller = null;

    public LoadingState(InterstitialController c) {
        controller = c;
    }

    @Override
    public void handleCommand(byte commandType, Object obj) {
        switch (commandType) {
            case 4: { // ad received
                controller.renderAd();
                break;
            }
            // Ready is reached only after the page reports loaded. isReady can already be true
            // before that, and a display command sent then is ignored here.
            case 5: { // web view load done
                controller.onPreLoadDone();
                controller.setState(controller.readyState);
                break;
            }
            // Failure returns to idle so a later load command is accepted.
            case 3: { // ad load failed
                controller.setState(controller.idleState);
                break;
            }
            default: {
            }
        }
    }

    @Override
    public String toString() {
        return "StateLoading";
    }

}
