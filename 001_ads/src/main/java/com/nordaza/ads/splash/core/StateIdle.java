package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.core.CommandListener;

/**
 * 空闲状态。
 */
public class StateIdle implements CommandListener {
    private SplashStateContext stateContext = null;

    public StateIdle(SplashStateContext context) {
        stateContext = context;
    }

    @Override
    public void onCommand(byte command, Object object) {
        switch (command) {
            case 2://开始广告请求流程
            case 1:
                stateContext.requestAd();
                //switch to AdRequesting
                stateContext.setState(stateContext.requestAdState);
                break;
            case 9:
                stateContext.cancel();
                break;
        }
    }

    @Override
    public String toString() {
        return "StateIdle";
    }
}
