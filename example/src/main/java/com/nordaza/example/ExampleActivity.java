package com.nordaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.video.api.FullScreenVideoAd;
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.api.WindowVideoAd;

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
            case "video":
                showVideo();
                break;
            case "windowvideo":
                showWindowVideo();
                break;
            default:
                log("unknown format " + format);
        }
    }

    static void log(String callback) {
        System.out.println("CALLBACK " + callback);
    }

    /** Full-screen video: load, then show it through the SDK's VideoActivity once loaded. */
    private void showVideo() {
        final FullScreenVideoAd ad = VideoAdService.createFullModelVideoAd(this, UNIT);
        ad.setVideoAdListener(new VideoListener() {
            @Override
            public void onLoadSuccess(VideoAd videoAd) {
                super.onLoadSuccess(videoAd);
                ad.showVideo(ExampleActivity.this);
                shown = true;
            }
        });
        ad.loadAd();
    }

    /** Window video: load, show it in a layout of this window, play it once it is ready. */
    private void showWindowVideo() {
        final RelativeLayout layout = new RelativeLayout(this);
        root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (240 * getResources().getDisplayMetrics().density)));
        final WindowVideoAd ad = VideoAdService.createWindowModelVideoAd(this, UNIT);
        ad.setVideoAdListener(new VideoListener() {
            @Override
            public void onLoadSuccess(VideoAd videoAd) {
                super.onLoadSuccess(videoAd);
                ad.showVideo(ExampleActivity.this, layout);
            }

            @Override
            public void onReadyPlay(VideoAd videoAd) {
                super.onReadyPlay(videoAd);
                ad.playAlreadyPreparedVideo();
                shown = true;
            }
        });
        ad.loadAd();
    }

    /** Prints every video ad callback. */
    static class VideoListener implements VideoAdListener {
        public void onLoadSuccess(VideoAd videoAd) { log("onLoadSuccess"); }
        public void onLoadFailed(VideoAd videoAd, int errorCode) { log("onLoadFailed " + errorCode); }
        public void onVideoAdFinished(VideoAd videoAd, int playDoneType) { log("onVideoAdFinished " + playDoneType); }
        public void onPlayError(VideoAd videoAd, int errorCode) { log("onPlayError " + errorCode); }
        public void onReadyPlay(VideoAd videoAd) { log("onReadyPlay"); }
        public void onClickAd(int clickType) { log("onClickAd " + clickType); }
    }
}
