/*
 * Public handle for a video native ad that forwards loading, readiness and asset lookups to a
 * VideoNativeAdController created in the constructor. The mute and auto-play flags are held here
 * and only pushed to the view and controller by registerView, so they must be set before it.
 * MediaView.setNativeAd calls bindMediaView, which loads the video and cover and keeps the media
 * view for getPlayTime and registerView. Binding before registering therefore lets the ad view
 * receive the media view. The asset getters turn every failure into a null result.
 */
package com.nordaza.ads.nativead.video;

import android.graphics.drawable.Drawable;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.nativead.video.controller.VideoNativeAdController;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;

public class VideoNativeAd implements Ad {
    private VideoNativeAdController controller;
    private VideoNativeAdView adView;
    private MediaView mediaView;
    private String adUnitId;

    private boolean autoPlay = false;
    private boolean mutePlay = false;

    private VideoNativeAd() {
    }

    /**
     * Unit IDs are three parts joined by "-": channel, app, numeric id. With a wrong part count
     * the channel is not set, and a load fails through the listener.
     */
    public VideoNativeAd(String unitId) {
        // Example: "ch-app-123" gives channel "ch" and app "app", stored in the shared AdConfig;
        // the third part is only checked as an integer, and its value is not kept. A non-numeric
        // third part logs an error, but the channel is still set.
        String[] infoList = unitId.split("-");
        if (infoList.length != 3) {
            LogUtil.error("NativeAd init adUnitID maybe not right.");
            setAdUnitID(unitId);
            controller = new VideoNativeAdController(this);
            return;
        }
        String channelID = infoList[0];
        String appID = infoList[1];
        AdConfig adInfo = AdConfig.getInstance();
        adInfo.setChannelInfo(channelID, appID);
        try {
            Integer.parseInt(infoList[2]);
        } catch (NumberFormatException e) {
            LogUtil.error("NativeAd init adUnitID maybe not right. NumberFormatException");
        }
        setAdUnitID(unitId);
        controller = new VideoNativeAdController(this);
    }

    /**
     * 设置广告监听
     */
    public void setNativeAdListener(VideoNativeAdListener nativeAdListener) {
        controller.setListener(nativeAdListener);
    }

    /**
     * 开启自动播放视频功能，默认不自动播放
     */
    public void enableAutoPlayVideo() {
        autoPlay = true;
    }

    /**
     * 关闭自动播放视频功能
     */
    public void disableAutoPlayVideo() {
        autoPlay = false;
    }

    public void enableMutePlayVideo() {
        mutePlay = true;
    }

    public void disableMutePlayVideo() {
        mutePlay = false;
    }

    /**
     * 关闭视频自适应
     */
    public static void disableVideoContentAdaptive() {
        // Static and global: the flag lives in the AdConfig singleton, so it affects every ad, not
        // just this one.
        AdConfig.getInstance().videoContentAdaptive = false;
    }

    /**
     * 开启视频自适应
     */
    public static void enableVideoContentAdaptive() {
        AdConfig.getInstance().videoContentAdaptive = true;
    }

    public int getPlayTime() {
        if (mediaView != null) {
            return mediaView.getPlayTime();
        }
        // 15 is also MediaView's starting playTime, used here when no media view is bound yet.
        return 15;
    }

    public AdType getAdType() {
        return AdType.NATIVE_AD_VIDEO;
    }

    public void loadAd() {
        // Only an ad that is not yet ready pops a response; repeat calls once it is ready just
        // log.
        if (!controller.isAdReady()) {
            controller.popResponse();
        } else {
            LogUtil.info("VideoNativeAd have been completely loaded.");
        }
    }

    public boolean isReady() {
        return controller.isAdReady();
    }

    /**
     * Returns true once the loaded ad has expired.
     */
    public boolean checkAdIsExpire() {
        return controller.isExpired();
    }

    public String getAdUnitID() {
        return adUnitId;
    }

    public void setAdUnitID(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public int getAdWidth() {
        return adView != null ? adView.getWidth() : -1;
    }

    @Override
    public int getAdHeight() {
        return adView != null ?  adView.getHeight() : -1;
    }

    /**
     * 注册视频广告控件，不能为空
     *
     * @param adView 视频广告控件
     */
    public void registerView(VideoNativeAdView adView) {
        if (adView == null) {
            LogUtil.error("register VideoNativeAdView maybe is null ");
            return;
        }
        this.adView = adView;
        // Mute is pushed to the view before setMediaView, so the prepared-player callback reads
        // the right value.
        this.adView.setMutePlayVideo(mutePlay);
        // The media view is passed on only if bindMediaView already ran; a later binding does not
        // reach this view.
        if (mediaView != null) {
            this.adView.setMediaView(mediaView);
        }
        // Auto-play is read once here; changing it afterwards needs another registerView call.
        controller.setAutoPlayEnabled(autoPlay);
        controller.setAdView(this.adView);
    }

    /**
     * @return the text string to display for the ad title.
     */
    public String getTitle() {
        String retVal = null;
        // The inner catch logs VideoNativeAdException messages; the outer catch silences anything
        // else, so a failure yields null.
        try {
            try {
                retVal = controller.getTitle();
            } catch (VideoNativeAdException e) {
                LogUtil.info(e.getMessage());
            }
        } catch (Throwable e) {
            // 其他异常均忽略
        }
        return retVal;
    }

    /**
     * @return the logo image to display for the ad logo
     */
    public Image getLogoImage() {
        Image retVal = null;
        try {
            // Here the inner catch takes every Throwable and logs only VideoNativeAdException
            // messages, so exceptions from getLogo never reach the outer catch.
            try {
                retVal = controller.getLogo();
            } catch (Throwable e) {
                if (e instanceof VideoNativeAdException) {
                    LogUtil.info(e.getMessage());
                }
            }
        } catch (Throwable e) {
            // 其他异常均忽略
        }
        return retVal;
    }

    /**
     * @return the text string to display for the ad body.
     */
    public String getDescription() {
        String retVal = null;
        try {
            try {
                retVal = controller.getDescription();
            } catch (VideoNativeAdException e) {
                LogUtil.info(e.getMessage());
            }
        } catch (Throwable e) {
            // 其他异常均忽略
        }
        return retVal;
    }

    /**
     * @return image object containing an icon for the ad.
     */
    public Image getIconImage() {
        Image retVal = null;
        try {
            try {
                retVal = controller.getIcon();
            } catch (Throwable e) {
                if (e instanceof VideoNativeAdException) {
                    LogUtil.info(e.getMessage());
                }
            }
        } catch (Throwable e) {
            // 其他异常均忽略
        }
        return retVal;
    }

    /**
     * @return the text string to display for the ad button content.
     */
    public String getButtonContent() {
        String retVal = null;
        try {
            try {
                retVal = controller.getButtonContent();
            } catch (VideoNativeAdException e) {
                LogUtil.info(e.getMessage());
            }
        } catch (Throwable e) {
            // 其他异常均忽略
        }
        return retVal;
    }

    void bindMediaView(MediaView mediaView) {
        if (mediaView != null) {
            this.mediaView = mediaView;
            // A null or missing video path is only logged by loadVideo; the cover is still shown.
            mediaView.loadVideo(getVideoPath());
            mediaView.showCoverImage(getCoverImage());
        } else {
            LogUtil.error("mediaView is null.");
        }
    }

    private String getVideoPath() {
        String path = null;
        try {
            try {
                if (controller != null) {
                    path = controller.getVideoUrl();
                }
            } catch (VideoNativeAdException e) {
                LogUtil.info(e.getMessage());
            }
        } catch (Throwable e) {
            // 其他异常均忽略
        }
        return path;
    }

    private Image getCoverImage() {
        Image retVal = null;
        try {
            try {
                if (controller != null) {
                    // The cover image is the controller's video shot; any failure leaves it null,
                    // which MediaView shows as a gray background.
                    retVal = controller.getVideoShot();
                }
            } catch (Throwable e) {
                if (e instanceof VideoNativeAdException) {
                    LogUtil.info(e.getMessage());
                }
            }
        } catch (Throwable e) {
            // 其他异常均忽略
        }
        return retVal;
    }

    /**
     * NativeImage implements this, returning -1 for an unknown size.
     */
    public abstract static class Image {
        public abstract String getUrl();

        public abstract int getWidth();

        public abstract int getHeight();

        public abstract Drawable getDrawable();
    }
}
