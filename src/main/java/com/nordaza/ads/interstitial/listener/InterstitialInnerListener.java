/*
 * Callbacks raised by the interstitial views: AdWebView reports clicked URLs, and
 * InterstitialAdView reports window attach and detach.
 */
package com.nordaza.ads.interstitial.listener;

public interface InterstitialInnerListener {

    //某个URL被点击
    public void onUrlClicked(String url);

    //View被移除
    public void onWindowDetached();

    //Interstitial View展示
    public void onWindowAttached();

}
