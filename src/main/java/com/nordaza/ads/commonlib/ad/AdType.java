/*
 * Lists the ad formats the SDK offers, each with a fixed integer code that getType returns; codes
 * don't follow declaration order, e.g. BANNER is 16 and INSTREAM_AD 11.
 */
package com.nordaza.ads.commonlib.ad;

/**
 * 封装了不同广告类型的类型
 */

public enum AdType {
    /**
     * Banner广告
     */
    BANNER(16),

    /**
     * Interstitial插屏广告
     */
    INTERSTITIAL(14),

    /**
     * 开机启动页广告
     */
    SPLASH(15),

    /**
     * 原生广告
     */
    NATIVE_AD(17),

    /**
     * 视频广告
     */
    VIDEO_AD(13),

    /**
     * 信息流(in-stream)广告
     */
    INSTREAM_AD(11),

    NATIVE_AD_VIDEO(18);

    private int value;

    AdType(int value) {
        this.value = value;
    }

    public int getType() {
        return this.value;
    }
}
