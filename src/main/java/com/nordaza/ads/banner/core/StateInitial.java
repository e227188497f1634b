package com.nordaza.ads.banner.core;

import com.nordaza.ads.commonlib.ad.AdState;

/**
 * 初始状态：收到加载命令后发起广告请求
 */
public class StateInitial implements AdState {

    private BannerController controller;

    public StateInitial(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        return "StateInitial";
    }

    @Override
    public void handleCommand(final byte command, final Object param) {
        // preload runs first; a bad unit id reports -1 but the state still moves to request, since
        // onRequestFailed changes no state.
        if (command == 2) {
            controller.preload();
            controller.setState(controller.requestState);
        }
    }
}
