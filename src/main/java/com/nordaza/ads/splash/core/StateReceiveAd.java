/*
 * Routes commands for a received ad to the controller's preload steps. Command 4 calls preLoadAd,
 * 5 calls preloadDone, 10 calls preloadFailed and 1 attaches the ad view; any other command,
 * including 9, is ignored.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.ad.AdState;

public class StateReceiveAd implements AdState {
    private SplashController stateContext = null;

    public StateReceiveAd(SplashController context) {
        stateContext = context;
    }

    @Override
    public void handleCommand(byte command, Object object) {
        switch (command) {
            case 5:
                stateContext.preloadDone();
                break;
            case 4:
                stateContext.preLoadAd();
                break;
            case 1:
                stateContext.attachAdView();
                break;
            case 10:
                //release
                stateContext.preloadFailed();
                break;
        }
    }

    @Override
    public String toString() {
        return "StateReceiveAd";
    }
}
