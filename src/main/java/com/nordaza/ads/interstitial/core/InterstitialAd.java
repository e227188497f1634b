/*
 * Public entry point for an interstitial ad: the constructor parses the ad unit ID into channel,
 * sub-channel and a numeric position, and builds the controller and its view. The remaining
 * methods forward loading, readiness checks and display to that controller. Width and height are
 * the device screen size.
 */
package com.nordaza.ads.interstitial.core;

import android.view.View;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.interstitial.listener.InterstitialListener;
import com.nordaza.ads.interstitial.view.InterstitialAdView;

public class InterstitialAd implements Ad {

    private InterstitialController controller = null;
    private InterstitialAdView adView = null;

    private String adUnitId = null;

    public InterstitialAd(String adUnitId) {
        // A well-formed ID has exactly three dash-separated parts, e.g. "12-3-456" gives channel
        // "12", sub-channel "3" and position 456. Any other count keeps the ID but creates no
        // view, so adView stays null and the controller has no view to render into.
        String[] adUnitIdArr = adUnitId.split("-");

        if (adUnitIdArr.length != 3) {
            LogUtil.error("InterstitialAd init fail, adUnitId maybe not right");
            setAdUnitID(adUnitId);
            controller = new InterstitialController(this);
            return;
        }

        String channelId = adUnitIdArr[0];
        String subChannelId = adUnitIdArr[1];
        AdConfig.getInstance().setChannelInfo(channelId, subChannelId);

        // A non-numeric third part is only logged here; the controller's fetchAd parses it again
        // and reports the failure with code -1.
        try {
            Integer.parseInt(adUnitIdArr[2]);
        } catch (NumberFormatException e) {
            LogUtil.error("InterstitialAd init adUnitId maybe not right, NumberFormatException");
        }
        setAdUnitID(adUnitId);

        controller = new InterstitialController(this);
        adView = new InterstitialAdView(AppUtils.appContext, controller);
        controller.setAdView(adView);

    }

    public void setListener(InterstitialListener listener) {
        if (controller != null) {
            controller.setListener(listener);
        }
    }

    /*
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdType()
     */
    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    /*
     * @see com.nordaza.ads.commonlib.ad.Ad#loadAd()
     */
    @Override
    public void loadAd() {
        controller.requestAd();
    }

    /**
     * 该广告是否准备好
     *
     * @return
     */
    public boolean isReady() {
        return controller.isReady();
    }

    /**
     * 展示广告
     */
    public void showAd() {
        // Nothing happens when no fresh, unshown ad is loaded.
        if (!isReady()) {
            return;
        }
        controller.showAd();
    }

    /*
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdUnitID()
     */
    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    /*
     * @see
     * com.nordaza.ads.commonlib.ad.Ad#setAdUnitID(java.lang.String)
     */
    @Override
    public void setAdUnitID(String id) {
        this.adUnitId = id;

    }

    /*
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdWidth()
     */
    @Override
    public int getAdWidth() {
        return DeviceInfo.screenWidth;
    }

    /*
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdHeight()
     */
    @Override
    public int getAdHeight() {
        return DeviceInfo.screenHeight;
    }

    public View getAdView() {
        if (!isReady()) {
            return null;
        }
        // Handing out the view counts as displaying it, so the controller enters the display state
        // without going through showAd.
        controller.setState(controller.displayState);
        return adView;
    }
}
