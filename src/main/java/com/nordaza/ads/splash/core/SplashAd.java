/*
 * Public splash ad object. It parses the ad unit id, builds a SplashController and a SplashAdView,
 * and forwards listener, load, readiness and show calls to the controller. cacheNextAd, which the
 * controller calls on a cache miss and when a view attaches, creates a separate view-less,
 * preload-only instance with the same ad unit id and starts its load.
 */
package com.nordaza.ads.splash.core;

import android.view.ViewGroup;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.splash.listener.SplashAdListener;
import com.nordaza.ads.splash.view.SplashAdView;

public class SplashAd implements Ad {

    private SplashAdView adView = null;
    private SplashController controller = null;
    private String adUnitId = null;

    public SplashAd(String adUnit) {
        init(adUnit);
    }

    /**
     * 用于预缓存广告
     */
    private SplashAd(boolean preloadOnly) {
        controller = new SplashController(this);
        controller.setPreloadOnly(preloadOnly);
        if (!preloadOnly) {
            adView = new SplashAdView(AppUtils.appContext, controller);
            controller.setAdView(adView);
        }
    }

    private void init(String adUnit) {
        // A valid id has three dash-separated parts: channel, sub-channel and a numeric block key.
        // For "12-3-456", the first two go into the global AdConfig and 456 is only parsed as a
        // check. Any other part count just logs and still builds the controller, so the error
        // surfaces when the controller parses the id to load.
        String[] adUnitIdParts = adUnit.split("-");
        if (adUnitIdParts.length != 3) {
            LogUtil.error("Splash init adUnitID maybe not right.");
            setAdUnitID(adUnit);
            controller = new SplashController(this);
            adView = new SplashAdView(AppUtils.appContext, controller);
            controller.setAdView(adView);
            return;
        } else {
            String channelId = adUnitIdParts[0];
            String subChannelId = adUnitIdParts[1];
            AdConfig.getInstance().setChannelInfo(channelId, subChannelId);
            try {
                // The parsed value is discarded. A non-numeric key only logs here, and the same
                // parse in the controller fails again on load.
                Integer.parseInt(adUnitIdParts[2]);
            } catch (NumberFormatException e) {
                LogUtil.error("SplashManager init adUnitID maybe not right. NumberFormatException");
            }
        }
        setAdUnitID(adUnit);
        controller = new SplashController(this);
        adView = new SplashAdView(AppUtils.appContext, controller);
        controller.setAdView(adView);
    }

    public void setAdListener(SplashAdListener splashListener) {
        if (null != controller)
            controller.setAdListener(splashListener);
    }

    public void attachToParent(ViewGroup parent) {
        if (parent == null) {
            LogUtil.error("parent view of splashAd can't be null");
            return;
        }
        controller.setParentView(parent);
    }

    /**
     * The parent is handed over before the show command because the controller adds its view to
     * that parent.
     */
    public void showAd(ViewGroup parent) {
        attachToParent(parent);
        controller.showAd();
    }

    /**
     * 预加载广告素材
     */
    public void cacheNextAd() {
        LogUtil.info("cacheNextAd ");
        // The temporary instance is not kept. Its controller has no view, so what it loads is only
        // usable through ResponseCache by later splash ads.
        Ad ad = new SplashAd(true);
        ad.setAdUnitID(adUnitId);
        ad.loadAd();
    }


    @Override
    public AdType getAdType() {
        return AdType.SPLASH;
    }

    @Override
    public void loadAd() {
        controller.loadAd();
    }

    public boolean isReady() {
        return controller.isReady();
    }


    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(String adUnitID) {
        this.adUnitId = adUnitID;
    }

    /**
     * Screen size is what createRequest sends as the requested ad size.
     */
    @Override
    public int getAdWidth() {
        return DeviceInfo.screenWidth;
    }

    @Override
    public int getAdHeight() {
        return DeviceInfo.screenHeight;

    }


}
