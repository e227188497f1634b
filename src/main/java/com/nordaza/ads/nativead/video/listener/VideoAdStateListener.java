package com.nordaza.ads.nativead.video.listener;

public interface VideoAdStateListener {
    void onVideoStart();
    void onVideoPause();
    void onVideoResume();
    void onVideoComplete();
    void onVideoError();
    void onVideoProgress();
    void onVideoReady();
}
