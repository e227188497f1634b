/*
 * Callback contract for native ad events: one call when an ad loads, one with an error code on
 * failure, one per click.
 */
package com.nordaza.ads.nativead.listener;

import com.nordaza.ads.nativead.core.NativeAd;

public interface NativeAdListener {

    /**
     * 广告加载成功
     */
    public abstract void onReceiveAd(NativeAd nativeAd);

    /**
     * 广告加载失败
     *
     * @param error 错误信息
     */
    public abstract void onFailed(NativeAd nativeAd, int error);

    /**
     * 广告点击时回调该接口
     */
    public abstract void onClickAd(NativeAd nativeAd);

}
