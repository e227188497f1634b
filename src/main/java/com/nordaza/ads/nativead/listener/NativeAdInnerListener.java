package com.nordaza.ads.nativead.listener;

/**
 * Callbacks from the native ad view layer back to the ad controller: click and window attach or
 * detach.
 */
public interface NativeAdInnerListener {

    //广告被点击
    public void performClick();

    //NativeAdView展示
    public void recordImpression();

    //NativeAdView被移除
    public void onAdViewDetached();

}
