package com.nordaza.ads.video.core;

import org.json.JSONObject;

/**
 * Callbacks from the end-page web view (see WebViewUrlHandler) to the video controller.
 */
public interface EndPageListener {

    void onClose();

    void onReplayVideo();

    void openLandingPage(String url);

    /**
     * Provider arguments are passed as Object, so implementations must cast them themselves.
     */
    void onStatClick(Object adProvider);

    void processDownloadClick(String downloadUrl);

    void onLaunchApp(Object adProvider);

    void onSendData(String jsonData);

    void onPageFinished(Object arg);

    boolean isLandscape();

    boolean isFullScreen();

    JSONObject getJSData();
}
