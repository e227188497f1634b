/*
 * Callbacks a video ad view uses to signal attach, detach, visibility, playback completion and
 * clicks.
 */
package com.nordaza.ads.nativead.video.listener;

public interface VideoAdStateListener {
    void performClick();
    void onAdViewDetached();
    void onAdViewAttached();
    void onAdViewVisible();
    void onAdViewInvisible();
    void onPlaybackCompleted();
    void onPlayButtonClicked();
}
