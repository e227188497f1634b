package com.nordaza.ads.video.core;

/**
 * Listener of the whole video window: play button, retry, and the web view and play window
 * callbacks.
 */
public interface VideoViewListener extends EndPageListener, VideoWindowListener {

    /**
     * Called when the play button on the cover is clicked.
     */
    void onPlayImmediately();

    void onRetryClick();
}
