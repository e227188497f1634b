package com.nordaza.ads.commonlib.ad;

/**
 * Common contract for every ad format; width and height describe the ad's size.
 */
public interface Ad {

    /**
     * 获取广告类型
     *
     * @return adType
     */
    AdType getAdType();

    /**
     * 拉取广告
     */
    void loadAd();

    /**
     * 获取 AdUnitID
     *
     * @return adUnitId
     */
    String getAdUnitID();

    /**
     * 设置AdUnitID
     */
    void setAdUnitID(String unitId);

    /**
     * 获取广告宽度
     *
     * @return 广告的宽度
     */
    int getAdWidth();

    /**
     * 获取广告高度
     *
     * @return 广告的高度
     */
    int getAdHeight();


}
