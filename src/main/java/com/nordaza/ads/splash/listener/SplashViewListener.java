/*
 * Receives the splash view's skip, click, countdown and attach events, and supplies its countdown
 * settings.
 */
package com.nordaza.ads.splash.listener;

/**
 * 与开屏界面元素交互的回调接口
 */
public interface SplashViewListener {

    void onSkip();

    void onImageClick();

    void onCountdownFinished();

    void onViewDetached();

    void onViewAttached();

    int getDelay();

    int getSkip();

    int getSkipControl();
}
