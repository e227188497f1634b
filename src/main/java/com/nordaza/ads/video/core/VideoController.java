package com.nordaza.ads.video.core;

/**
 * The video controller's callbacks beyond those of its views.
 */
public interface VideoController extends VideoViewListener {

    void onNotify(int type, Object param);

    void onNetworkUnavailable();

    void onContinueDownload();

    void onReplayClick();

    /**
     * The provider is passed as Object, so each implementation must cast it to the type it
     * expects.
     */
    void onPlay(Object adProvider);

    void onAdTimeout(Object adProvider);

    void onPlayWithoutWifi(Object adProvider);

    void onAdResourceValid(String url);

    void onPlayFailed();

    void onVideoError();

    void executeCommand(byte command, Object param);
}
