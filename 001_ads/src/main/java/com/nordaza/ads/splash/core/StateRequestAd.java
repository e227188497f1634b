package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.core.CommandListener;

/**
 * 广告请求状态
 */
public class StateRequestAd implements CommandListener {
    private SplashStateContext stateContext = null;

    public StateRequestAd(SplashStateContext context) {
        stateContext = context;
    }


    @Override
    public void onCommand(byte command, Object object) {
        switch (command) {
            case 4://异步广告数据获取结束
                stateContext.setState(stateContext.receiveAdState);
                stateContext.checkAdData();
                break;
            case 3://异步广告数据错误
                //switch to AdDataError
                stateContext.setState(stateContext.adDataErrorState);
                break;
        }
    }

    @Override
    public String toString() {
        return "StateRequestAd";
    }
}
