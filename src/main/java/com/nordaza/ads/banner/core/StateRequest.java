package com.nordaza.ads.banner.core;

import com.nordaza.ads.commonlib.ad.AdState;

/**
 * 请求状态：广告数据返回后加载到WebView，失败则回到初始状态
 */
public class StateRequest implements AdState {

    private BannerController controller;

    public StateRequest(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        return "StateRequest";
    }

    @Override
    public void handleCommand(final byte command, final Object param) {
        if (command == 4) {
            // The state changes before the HTML load, so a finishLoad from the page reaches the
            // preload state.
            controller.setState(controller.preloadState);
            controller.loadWebViewContent();
        } else if (command == 3) {
            // Failure code 2 is reported, then back to initial so a later load can request again.
            controller.onPreloadFailed();
            controller.setState(controller.initialState);
        }
    }
}
