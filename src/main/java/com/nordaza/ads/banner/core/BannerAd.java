/*
 * Banner implementation of Ad. It holds the ad unit ID and pixel size that the controller copies
 * into its request, and it owns the BannerController built in its constructor, to which the
 * listener is forwarded.
 */
package com.nordaza.ads.banner.core;

import com.nordaza.ads.banner.listener.BannerAdListener;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;

public class BannerAd implements Ad {

    /**
     * 横幅广告控制器
     */
    private final BannerController controller;

    private BannerAdListener listener;

    private final int width;
    private final int height;

    private String adUnitId = null;

    public BannerAd(final String adUnitId, final int width, final int height) {
        this.adUnitId = adUnitId;
        this.width = width;
        this.height = height;

        this.controller = new BannerController(this);
    }

    /**
     * The listener is kept here and passed on to the controller, which is the one that calls it.
     */
    public void setAdListener(final BannerAdListener listener) {
        this.listener = listener;
        if (this.controller != null) {
            this.controller.setAdListener(this.listener);
        }
    }

    @Override
    public AdType getAdType() {
        return AdType.BANNER;
    }

    @Override
    public void loadAd() {
        // A stored response counts as loaded, so once an ad is in hand no new request is sent.
        if (controller.isLoaded()) {
           return;
        }

        controller.requestAd();
    }

    public boolean isReady() {
        return this.controller.isLoaded();
    }

    /**
     * Unlike loadAd, this asks the controller to reload whether or not an ad is already loaded.
     */
    public void show() {
        if (!this.isReady()) {
        }

        controller.reloadAd();
    }

    public BannerController getController(){
        return controller;
    }

    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(String adUnitID) {
        this.adUnitId = adUnitID;
    }

    @Override
    public int getAdWidth() {
        return width;
    }

    @Override
    public int getAdHeight() {
        return height;
    }


}
