/*
 * Callbacks for the ad lifecycle: data loaded, shown or failed to show (with an integer fail
 * code), closed and clicked.
 */
package com.nordaza.ads.interstitial.listener;

public interface InterstitialListener {

    //广告数据加载成功
    public void onAdLoaded();

    //广告显示失败
    public void onAdShowFailed(int failCode);

    //广告显示成功
    public void onAdShowSuccess();

    //广告关闭
    public void onAdClose();

    //广告点击
    public void onAdClick();

}
