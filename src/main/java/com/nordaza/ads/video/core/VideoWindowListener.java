package com.nordaza.ads.video.core;

/**
 * Touches and clicks on the play window (video, close, skip, scale, download) and its prepared
 * player.
 */
public interface VideoWindowListener {

    /**
     * Unlike the click callbacks, this reports player state rather than a touch.
     */
    void onVideoClick();

    void onCloseClick();

    void onSkipClick();

    void onScaleClick();

    void onDownloadClick();

    void onVideoPrepared();
}
