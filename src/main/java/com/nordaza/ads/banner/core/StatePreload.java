package com.nordaza.ads.banner.core;

import com.nordaza.ads.commonlib.ad.AdState;

/**
 * 预加载状态：WebView页面加载完成后展示广告
 */
public class StatePreload implements AdState {

    private BannerController controller;

    public StatePreload(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        return "StatePreload";
    }

    @Override
    public void handleCommand(final byte command, final Object param) {
        // Only page-load done and close are handled; a load command here is ignored, so no second
        // request starts.
        if (command == 5) {
            controller.onPreloadDone();
        } else if (command == 9) {
            controller.onClose();
        }
    }
}
