/*
 * Represents one native ad and hands nearly all work to a NativeAdController built in the
 * constructor. The controller loads the response, supplies the title, images, logo, icon,
 * description and button text, and handles clicks and impressions. The constructor also splits the
 * ad unit id and passes its first two parts to AdConfig. The content getters catch every Throwable
 * and return null instead, and registerView stores the view that getAdWidth and getAdHeight
 * measure.
 */
package com.nordaza.ads.nativead.core;

import android.graphics.drawable.Drawable;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.nativead.NativeAdException;
import com.nordaza.ads.nativead.NativeAdView;
import com.nordaza.ads.nativead.listener.NativeAdListener;

import java.util.List;

public class NativeAd implements Ad {


    /**
     * Describes an ad image as a source url, a pixel size and a Drawable; NativeImage reports -1
     * for a size it does not know.
     */
    public static abstract class Image {
        public abstract String getUrl();

        public abstract int getWidth();

        public abstract int getHeight();

        public abstract Drawable getDrawable();
    }

    private boolean preloadImageResource = true;
    private String adUnitId;
    private NativeAdController loader;
    private NativeAdView adView;
    /**
     * NativeAd constructor
     * @param adUnitId input param = channel + '-' + adSlotName + '-' + adSlotId
     */
    public NativeAd(String adUnitId) {
        // The unit id must have exactly three dash-separated parts. Otherwise the constructor
        // skips the channel config and returns early with the loader set, and a load then
        // fails through the listener.
        String[] adInfos = adUnitId.split("-");
        // For "ch-sub-123" the parts are ch, sub and 123. "ch-sub-" yields only two parts because
        // split drops trailing empty strings, and a null id throws at split.
        if (adInfos.length != 3) {
            LogUtil.error("NativeAd init adUnitID maybe not right.");
            setAdUnitID(adUnitId);
            loader = new NativeAdController(this);
            return;
        }
        // The first two parts go to the channel config.
        String channelId = adInfos[0];
        String subChannelId = adInfos[1];
        AdConfig.getInstance().setChannelInfo(channelId, subChannelId);
        // only checks that the last part is numeric; a failure is just logged
        try{
            Integer.parseInt(adInfos[2]);
        }catch(java.lang.NumberFormatException e){
            LogUtil.error("NativeAd init adUnitID maybe not right. NumberFormatException");
        }
        // Both paths end with the id stored and a controller built, so a non-numeric last part
        // still lets the ad load.
        setAdUnitID(adUnitId);
        loader = new NativeAdController(this);
    }

    public void setNativeAdListener(NativeAdListener listener) {
        // The listener is held by the controller, not by this object.
        loader.setListener(listener);
    }

    public void disableImageResourcePreload() {
        preloadImageResource = false;
    }

    @Override
    public AdType getAdType() {
        return AdType.NATIVE_AD;
    }

    /**
     * 开始加载广告
     */
    @Override
    public void loadAd() {
        // popResponse is only called while the ad is not ready; once it is ready, further calls
        // just log.
        if (!loader.isReady()) {
            loader.popResponse();
        } else {
            LogUtil.info("NativeAd have been completely loaded.");
        }
    }

    public boolean isReady() {
        return loader.isReady();
    }

    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * 获取广告视图宽度
     *
     * @return adView宽度
     */
    @Override
    public int getAdWidth() {
        // Returns -1 until registerView stores a view; after that it is the view's laid-out width,
        // which is 0 before the first layout.
        if (adView != null) {
            return adView.getWidth();
        }
        return -1;
    }

    /**
     * 获取广告视图高度
     *
     * @return 视图高度
     */
    @Override
    public int getAdHeight() {
        if (adView != null) {
            return adView.getHeight();
        }
        return -1;
    }

    /**
     * 获取广告标题
     *
     * @return 广告标题
     */
    public String getTitle() {
        String title = null;
        // A NativeAdException is logged and any other Throwable ignored; either way null comes
        // back, so callers must check for it. The other content getters work the same way.
        try {
            title = loader.getTitle();
        } catch (NativeAdException e) {
            LogUtil.info(e.getMessage());
        } catch (Throwable ignored) {
            // 其他异常也忽略,返回已取得的值
        }
        return title;
    }

    /**
     * 获取广告大图
     *
     * @return Image集合
     */
    public List<Image> getImages() {
        List<Image> src = null;
        try {
            src = loader.getImages();
        } catch (NativeAdException e) {
            // Unlike the other getters, this one logs the exception at error level.
            LogUtil.error(e.getMessage());
        } catch (Throwable ignored) {
            // 其他异常也忽略,返回已取得的值
        }

        return src;
    }

    /**
     * 获取广告logo
     *
     * @return NativeAd.Image
     */
    public Image getLogoImage() {
        Image image = null;
        try {
            image = loader.getLogo();
        } catch (NativeAdException e) {
            LogUtil.info(e.getMessage());
        } catch (Throwable ignored) {
            // 其他异常也忽略,返回已取得的值
        }
        return image;
    }

    /**
     * 获取广告描述
     *
     * @return 广告描述
     */
    public String getDescription() {
        String desc = null;
        try {
            desc = loader.getDescription();
        } catch (NativeAdException e) {
            LogUtil.info(e.getMessage());
        } catch (Throwable ignored) {
            // 其他异常也忽略,返回已取得的值
        }
        return desc;
    }

    /**
     * 获取广告图标
     *
     * @return NativeAd.Image
     */
    public Image getIconImage() {
        Image image = null;
        try {
            image = loader.getIcon();
        } catch (NativeAdException e) {
            LogUtil.info(e.getMessage());
        } catch (Throwable ignored) {
            // 其他异常也忽略,返回已取得的值
        }
        return image;
    }

    /**
     * 获取广告按钮提示内容
     *
     * @return 广告按钮提示内容
     */
    public String getButtonContent() {
        String content = null;
        try {
            content = loader.getButtonContent();
        } catch (NativeAdException e) {
            LogUtil.info(e.getMessage());
        } catch (Throwable ignored) {
            // 其他异常也忽略,返回已取得的值
        }
        return content;
    }

    /**
     * 手动触发广告click行为
     */
    public void performClick() {
        if (loader != null) {
            loader.performClick();
        } else {
            LogUtil.info("performClick error: NativeAd not loaded!");
        }
    }

    /**
     * 手动记录广告impression数据
     */
    public void recordImpression() {
        if (loader != null) {
            loader.recordImpression();
        } else {
            LogUtil.info("recordImpression error: NativeAd not loaded!");
        }
    }

    /**
     * 注册AdView,registerView后,view被click时会触发广告点击行为
     * @param adView 广告容器视图
     */
    public void registerView(NativeAdView adView) {
        // A null view is ignored and any view registered before stays bound.
        if (adView == null) {
            LogUtil.error("register nativeAdView maybe is null ");
            return;
        }
        this.adView = adView;
        // Stored before binding so that getAdWidth and getAdHeight measure this view.
        loader.bindAdView(this.adView);
    }

    public boolean isPreloadImageResource() {
        // Only stored and read here; disableImageResourcePreload turns it off and nothing in this
        // class turns it back on.
        return preloadImageResource;
    }
}
