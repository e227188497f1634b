package com.nordaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordaza.ads.banner.BannerAdView;
import com.nordaza.ads.banner.core.BannerAd;
import com.nordaza.ads.banner.listener.BannerAdListener;
import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.interstitial.core.InterstitialAd;
import com.nordaza.ads.interstitial.listener.InterstitialListener;
import com.nordaza.ads.nativead.NativeAdView;
import com.nordaza.ads.nativead.NativeAdsManager;
import com.nordaza.ads.nativead.core.NativeAd;
import com.nordaza.ads.nativead.listener.NativeAdListener;
import com.nordaza.ads.nativead.video.MediaView;
import com.nordaza.ads.nativead.video.VideoNativeAd;
import com.nordaza.ads.nativead.video.VideoNativeAdView;
import com.nordaza.ads.nativead.video.VideoNativeAdsManager;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;
import com.nordaza.ads.splash.core.SplashAd;
import com.nordaza.ads.splash.listener.SplashAdListener;
import com.nordaza.ads.video.api.FullScreenVideoAd;
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.api.WindowVideoAd;
import com.nordaza.ads.instreamad.InStreamAdService;
import com.nordaza.ads.instreamad.core.InStreamAd;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;

/**
 * The host app's part: initialises the SDK, points it at the ad server, creates the ad of one format with the
 * SDK's public classes, loads it and shows it in this window, printing every listener callback.
 */
public class ExampleActivity extends Activity {

    /**
     * The runner passes the format name and the ad server's base URL under these two keys, and
     * onCreate reads both.
     */
    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_SERVER = "server";

    /** adUnitID "channel-app-slot". */
    static final String UNIT = "1-1-1";

    /**
     * Every ad view and layout is added to this root, and the runner searches it for the views it
     * drives.
     */
    FrameLayout root;
    /** Set when the ad is on screen, so the runner saves the window then. */
    boolean shown;
    /**
     * Kept in a field so the runner can read its adView and call showAd at a step of its own
     * choosing.
     */
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);

        // The SDK is initialised, and its base URL set, before any ad below is created or loaded.
        AdServices.init(this, "example-secret");
        // With no server extra, string concatenation gives "null/rk/bid".
        AdConfig.baseUrl = getIntent().getStringExtra(EXTRA_SERVER) + "/rk/bid";

        String format = getIntent().getStringExtra(EXTRA_FORMAT);
        // The format extra must be present, because switching on a null String throws
        // NullPointerException. An unknown name only prints, and shown stays false, so the runner
        // saves the blank window at the end.
        switch (format) {
            case "splash":
                final SplashAd splash = new SplashAd(UNIT);
                splash.setAdListener(new SplashAdListener() {
                    @Override
                    public void onAdLoaded() {
                        log("onAdLoaded");
                        // showAd is called only from onAdLoaded, with this window's root as the
                        // container.
                        splash.showAd(root);
                    }

                    @Override
                    public void onFailed(int reason) {
                        log("onFailed " + reason);
                    }

                    @Override
                    public void onAdShowSuccess() {
                        log("onAdShowSuccess");
                        // shown is written only by callbacks and read by the runner after each
                        // main-looper step, so the first time it is set triggers the one saved
                        // image.
                        shown = true;
                    }

                    @Override
                    public void onAdClose() {
                        log("onAdClose");
                    }

                    @Override
                    public void onAdClick() {
                        log("onAdClick");
                    }
                });
                splash.loadAd();
                break;
            case "banner": {
                // There is no loadAd call here. The view posts its own show and load to the main
                // looper when it is constructed, so the listener set next is in place first. UNIT
                // "1-1-1" splits into channel "1", sub-channel "1" and a numeric slot, the three
                // parts init requires.
                BannerAdView banner = new BannerAdView(this, UNIT);
                banner.setAdListener(new BannerAdListener() {
                    public void onAdShowFailed(int code, BannerAd ad) { log("onAdShowFailed " + code); }
                    public void onAdShowSuccess(BannerAd ad) { log("onAdShowSuccess"); shown = true; }
                    public void onAdClose(BannerAd ad) { log("onAdClose"); }
                    public void onAdClick(BannerAd ad) { log("onAdClick"); }
                });
                root.addView(banner);
                break;
            }
            case "interstitial": {
                interstitial = new InterstitialAd(UNIT);
                interstitial.setListener(new InterstitialListener() {
                    public void onAdLoaded() { log("onAdLoaded"); }
                    public void onAdShowFailed(int code) { log("onAdShowFailed " + code); }
                    public void onAdShowSuccess() { log("onAdShowSuccess"); shown = true; }
                    public void onAdClose() { log("onAdClose"); }
                    public void onAdClick() { log("onAdClick"); }
                });
                // The ad is only loaded here. The runner calls showAd one step after the page
                // reports finishLoad.
                interstitial.loadAd();
                break;
            }
            case "native":
                loadNative();
                break;
            case "video":
                showVideo();
                break;
            case "windowvideo":
                showWindowVideo();
                break;
            case "nativevideo":
                loadNativeVideo();
                break;
            case "instream":
                showInStream();
                break;
            default:
                log("unknown format " + format);
        }
    }

    /** Native: load two ads, show the first one's title, image and button in a NativeAdView. */
    void loadNative() {
        // Two ads are requested, and only the first from the cache is shown. When none loaded,
        // nextCacheAd gives null, nothing is shown and shown stays false.
        final NativeAdsManager manager = new NativeAdsManager(UNIT, 2);
        manager.loadAds(new NativeAdsManager.LoadAdsListener() {
            @Override
            public void onLoadedAds(String adUnitId, int failedCount) {
                log("onLoadedAds " + adUnitId + " failed=" + failedCount);
                NativeAd ad = manager.nextCacheAd();
                if (ad == null) {
                    return;
                }
                ad.setNativeAdListener(new NativeAdListener() {
                    @Override
                    public void onReceiveAd(NativeAd nativeAd) {
                        log("onReceiveAd");
                    }

                    @Override
                    public void onFailed(NativeAd nativeAd, int error) {
                        log("onFailed " + error);
                    }

                    @Override
                    public void onClickAd(NativeAd nativeAd) {
                        log("onClickAd");
                    }
                });
                // The ad needs an icon and at least one image: getIconImage() is dereferenced
                // here, and getImages().get(0) below throws IndexOutOfBoundsException on an empty
                // list.
                log("title=" + ad.getTitle() + " desc=" + ad.getDescription() + " button=" + ad.getButtonContent()
                        + " images=" + ad.getImages().size() + " icon=" + ad.getIconImage().getUrl());
                NativeAdView adView = new NativeAdView(ExampleActivity.this);
                LinearLayout column = new LinearLayout(ExampleActivity.this);
                column.setOrientation(LinearLayout.VERTICAL);
                LinearLayout header = new LinearLayout(ExampleActivity.this);
                ImageView icon = new ImageView(ExampleActivity.this);
                icon.setImageDrawable(ad.getIconImage().getDrawable());
                // These sizes are raw pixels, not dp: a 96 by 96 px icon here and a 400 px high
                // image below.
                header.addView(icon, new LinearLayout.LayoutParams(96, 96));
                TextView title = new TextView(ExampleActivity.this);
                title.setText(ad.getTitle());
                title.setTextSize(22);
                header.addView(title);
                column.addView(header);
                TextView desc = new TextView(ExampleActivity.this);
                desc.setText(ad.getDescription());
                column.addView(desc);
                ImageView image = new ImageView(ExampleActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageDrawable(ad.getImages().get(0).getDrawable());
                column.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
                Button button = new Button(ExampleActivity.this);
                button.setText(ad.getButtonContent());
                column.addView(button);
                adView.addView(column);
                // The ad view is registered only after the column with title, image and button is
                // inside it.
                ad.registerView(adView);
                root.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                // This is set after the view is in the window. The runner taps it only while it is
                // non-null.
                nativeView = adView;
                shown = true;
            }
        });
    }

    /** The shown native ad's view, tapped by the runner. */
    NativeAdView nativeView;

    /** Native video: load one ad, show its title and MediaView (cover, then the video) in a VideoNativeAdView. */
    void loadNativeVideo() {
        final VideoNativeAdsManager manager = new VideoNativeAdsManager(UNIT, 1);
        manager.loadAds(new VideoNativeAdsManager.LoadAdsListener() {
            @Override
            public void onLoadedAds(String placementId, int adsSize) {
                // adsSize is the count the manager reports; at most one ad was asked for.
                log("onLoadedAds " + placementId + " loaded=" + adsSize);
                VideoNativeAd ad = manager.nextCacheAd();
                if (ad == null) {
                    return;
                }
                ad.setNativeAdListener(new VideoNativeAdListener() {
                    @Override
                    public void onDisplayAd(VideoNativeAd nativeAd) {
                        log("onDisplayAd");
                        // saved once played: the cover and play button are back over the video
                        shown = true;
                    }

                    @Override
                    public void onClickAd(VideoNativeAd nativeAd) {
                        log("onClickAd");
                    }

                    @Override
                    public void onReceiveAd(VideoNativeAd nativeAd) {
                        log("onReceiveAd");
                    }

                    @Override
                    public void onFailed(VideoNativeAd nativeAd, int errorCode) {
                        log("onFailed " + errorCode);
                    }
                });
                log("title=" + ad.getTitle() + " desc=" + ad.getDescription() + " button=" + ad.getButtonContent());
                ad.enableAutoPlayVideo();
                ad.enableMutePlayVideo();
                VideoNativeAdView adView = new VideoNativeAdView(ExampleActivity.this);
                LinearLayout column = new LinearLayout(ExampleActivity.this);
                column.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(ExampleActivity.this);
                title.setText(ad.getTitle());
                title.setTextSize(22);
                column.addView(title);
                MediaView mediaView = new MediaView(ExampleActivity.this);
                // The media view is 540 raw pixels high, whatever the screen density.
                column.addView(mediaView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 540));
                adView.addView(column);
                // The media view gets the ad before the ad view is registered and added to root.
                mediaView.setNativeAd(ad);
                ad.registerView(adView);
                root.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                nativeVideoView = adView;
                // This is set last. The runner does nothing for this format while it is null.
                nativeMediaView = mediaView;
            }
        });
    }

    /** The shown native video ad's views, played and tapped by the runner. */
    VideoNativeAdView nativeVideoView;
    MediaView nativeMediaView;

    static void log(String callback) {
        // The fixed "CALLBACK " prefix keeps listener output apart from the runner's own lines.
        System.out.println("CALLBACK " + callback);
    }

    /** Full-screen video: load, then show it through the SDK's VideoActivity once loaded. */
    private void showVideo() {
        final FullScreenVideoAd ad = VideoAdService.createFullModelVideoAd(this, UNIT);
        ad.setVideoAdListener(new VideoListener() {
            @Override
            public void onLoadSuccess(VideoAd videoAd) {
                super.onLoadSuccess(videoAd);
                // The video is shown only from onLoadSuccess, that is, after a successful load.
                ad.showVideo(ExampleActivity.this);
                // The runner then saves this host window. The full-screen activity's own images
                // are saved by the runner's video steps.
                shown = true;
            }
        });
        ad.loadAd();
    }

    /** Window video: load, show it in a layout of this window, play it once it is ready. */
    private void showWindowVideo() {
        final RelativeLayout layout = new RelativeLayout(this);
        // This is 240 dp in pixels, truncated by the int cast: density 2.0 gives 480 px and
        // density 1.5 gives 360 px.
        root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (240 * getResources().getDisplayMetrics().density)));
        final WindowVideoAd ad = VideoAdService.createWindowModelVideoAd(this, UNIT);
        ad.setVideoAdListener(new VideoListener() {
            @Override
            public void onLoadSuccess(VideoAd videoAd) {
                super.onLoadSuccess(videoAd);
                // The video is placed in the layout once loaded but not played; playing waits for
                // onReadyPlay.
                ad.showVideo(ExampleActivity.this, layout);
            }

            @Override
            public void onReadyPlay(VideoAd videoAd) {
                super.onReadyPlay(videoAd);
                ad.playAlreadyPreparedVideo();
                // shown is set only once playback starts, so the saved image has the video in
                // place.
                shown = true;
            }
        });
        ad.loadAd();
    }

    /** Prints every video ad callback. */
    static class VideoListener implements VideoAdListener {
        /**
         * The overrides above call super, so every callback is still printed.
         */
        public void onLoadSuccess(VideoAd videoAd) { log("onLoadSuccess"); }
        public void onLoadFailed(VideoAd videoAd, int errorCode) { log("onLoadFailed " + errorCode); }
        public void onVideoAdFinished(VideoAd videoAd, int playDoneType) { log("onVideoAdFinished " + playDoneType); }
        public void onPlayError(VideoAd videoAd, int errorCode) { log("onPlayError " + errorCode); }
        public void onReadyPlay(VideoAd videoAd) { log("onReadyPlay"); }
        public void onClickAd(int clickType) { log("onClickAd " + clickType); }
    }

    /** In-stream: load (also off Wi-Fi), then show it in a layout of this window once loaded. */
    private void showInStream() {
        final FrameLayout layout = new FrameLayout(this);
        root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (240 * getResources().getDisplayMetrics().density)));
        // This is a static flag. It holds for every in-stream ad loaded afterwards in this
        // process, and it is set before this ad is created.
        InStreamAdService.allowNonWifiLoad = true;
        final InStreamAd ad = new InStreamAd(this, UNIT);
        ad.setAdListener(new InStreamAdListener() {
            public void onLoadedSuccess() {
                log("onLoadedSuccess");
                // The ad is shown into the 240 dp layout only after a successful load.
                ad.showAd(ExampleActivity.this, layout);
                shown = true;
            }
            public void onLoadFailed(int errorCode) { log("onLoadFailed " + errorCode); }
            public void onAdClick() { log("onAdClick"); }
            public void onAdFinished() { log("onAdFinished"); }
            public void onAdError(int errorCode) { log("onAdError " + errorCode); }
        });
        ad.loadAd();
    }
}
