package com.nordaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.nativead.video.MediaView;
import com.nordaza.ads.nativead.video.VideoNativeAd;
import com.nordaza.ads.nativead.video.VideoNativeAdView;
import com.nordaza.ads.nativead.video.VideoNativeAdsManager;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;

/**
 * The host app's part: initialises the SDK, points it at the ad server, creates the ad of one format with the
 * SDK's public classes, loads it and shows it in this window, printing every listener callback.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_SERVER = "server";

    /** adUnitID "channel-app-slot". */
    static final String UNIT = "1-1-1";

    FrameLayout root;
    /** Set when the ad is on screen, so the runner saves the window then. */
    boolean shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        setContentView(root);

        AdServices.init(this, "example-secret");
        AdConfig.baseUrl = getIntent().getStringExtra(EXTRA_SERVER) + "/rk/bid";

        String format = getIntent().getStringExtra(EXTRA_FORMAT);
        switch (format) {
            case "nativevideo":
                loadNativeVideo();
                break;
            default:
                log("unknown format " + format);
        }
    }

    /** Native video: load one ad, show its title and MediaView (cover, then the video) in a VideoNativeAdView. */
    void loadNativeVideo() {
        final VideoNativeAdsManager manager = new VideoNativeAdsManager(UNIT, 1);
        manager.loadAds(new VideoNativeAdsManager.LoadAdsListener() {
            @Override
            public void onLoadedAds(String placementId, int failedCount) {
                log("onLoadedAds " + placementId + " failed=" + failedCount);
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
                column.addView(mediaView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 540));
                adView.addView(column);
                mediaView.setNativeAd(ad);
                ad.registerView(adView);
                root.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                nativeVideoView = adView;
                nativeMediaView = mediaView;
            }
        });
    }

    /** The shown native video ad's views, played and tapped by the runner. */
    VideoNativeAdView nativeVideoView;
    MediaView nativeMediaView;

    static void log(String callback) {
        System.out.println("CALLBACK " + callback);
    }
}
