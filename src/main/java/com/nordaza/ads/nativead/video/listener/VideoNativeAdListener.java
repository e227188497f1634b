/*
 * Callbacks to the app for a video native ad's lifecycle: receipt of ad data, display, click, and
 * failure with an error code.
 */
package com.nordaza.ads.nativead.video.listener;

import com.nordaza.ads.nativead.video.VideoNativeAd;

public interface VideoNativeAdListener {
    /**
     * 视频原生广告展示回调
     */
    void onDisplayAd(VideoNativeAd nativeAd);
    /**
     * 视频原生广告点击回调
     */
    void onClickAd(VideoNativeAd nativeAd);
    /**
     * 视频原生广告接收回调
     * 当收到广告数据时回调
     */
    void onReceiveAd(VideoNativeAd nativeAd);
    /**
     * 视频原生广告获取失败回调
     */
    void onFailed(VideoNativeAd nativeAd, int errorCode);

}
