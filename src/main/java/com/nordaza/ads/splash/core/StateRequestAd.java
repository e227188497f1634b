/*
 * Waits for the ad request result. Command 4 switches to readyState and starts preloading, 3 falls
 * back to loadingState, and any other command is ignored.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.ad.AdState;

/**
 * 广告请求状态
 */
public class StateRequestAd implements AdState {
    private SplashController stateContext = null;

    public StateRequestAd(SplashController context) {
        stateContext = context;
    }


    @Override
    public void handleCommand(byte command, Object object) {
        switch (command) {
            case 4://异步广告数据获取结束
                // The state is switched first, so any command sent back through the controller
                // during preLoadAd is handled by readyState rather than this state.
                stateContext.setState(stateContext.readyState);
                stateContext.preLoadAd();
                break;
            case 3://异步广告数据错误
                //switch to AdDataError
                stateContext.setState(stateContext.loadingState);
                break;
        }
    }

    @Override
    public String toString() {
        return "StateRequestAd";
    }
}
