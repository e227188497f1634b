package com.nordaza.ads.banner.listener;

import com.nordaza.ads.banner.core.BannerAd;

/**
 * 横幅广告交互监听器
 */
public interface BannerAdListener {

    //广告显示失败
    public void onAdShowFailed(int failCode, BannerAd ad);

    //广告显示成功
    public void onAdShowSuccess(BannerAd ad);

    //广告关闭
    public void onAdClose(BannerAd ad);

    //广告点击
    public void onAdClick(BannerAd ad);

}
