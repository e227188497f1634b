package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.core.CommandListener;

public class StateReceiveAd implements CommandListener {
    private SplashStateContext stateContext = null;

    public StateReceiveAd(SplashStateContext context) {
        stateContext = context;
    }

    @Override
    public void onCommand(byte command, Object object) {
        switch (command) {
            case 5:
                stateContext.onAdDataValid();
                break;
            case 1:
                stateContext.onAdDataInvalid();
                //switch to idle
                stateContext.setState(stateContext.idleState);
                break;
            case 10:
                //release
                stateContext.release();
                break;
        }
    }

    @Override
    public String toString() {
        return "StateReceiveAd";
    }
}
