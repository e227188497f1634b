/*
 * Callbacks for a splash ad's load, failure code, show, close and click.
 */
package com.nordaza.ads.splash.listener;

public interface SplashAdListener {

    void onAdLoaded();

    void onFailed(int reason);

    void onAdShowSuccess();

    void onAdClose();

    /**
     * 开屏广告点击时回调
     */
    void onAdClick();
}
