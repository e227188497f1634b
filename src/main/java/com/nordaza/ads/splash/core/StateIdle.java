/*
 * Starts the ad flow from idle. Commands 1 and 2 load the next ad and move to the requesting
 * state, 9 closes the ad, and any other command is ignored.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.ad.AdState;

/**
 * 空闲状态。
 */
public class StateIdle implements AdState {
    private SplashController stateContext = null;

    public StateIdle(SplashController context) {
        stateContext = context;
    }

    @Override
    public void handleCommand(byte command, Object object) {
        switch (command) {
            case 2://开始广告请求流程
            case 1:
                // loadNext runs before the state switch, so the controller is still in this state
                // while loading begins.
                stateContext.loadNext();
                //switch to AdRequesting
                stateContext.setState(stateContext.requestAdState);
                break;
            case 9:
                stateContext.closeAd();
                break;
        }
    }

    @Override
    public String toString() {
        return "StateIdle";
    }
}
