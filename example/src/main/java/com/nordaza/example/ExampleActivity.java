package com.nordaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.instreamad.InStreamAdService;
import com.nordaza.ads.instreamad.core.InStreamAd;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;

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
            case "instream":
                showInStream();
                break;
            default:
                log("unknown format " + format);
        }
    }

    static void log(String callback) {
        System.out.println("CALLBACK " + callback);
    }

    /** In-stream: load (also off Wi-Fi), then show it in a layout of this window once loaded. */
    private void showInStream() {
        final FrameLayout layout = new FrameLayout(this);
        root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (240 * getResources().getDisplayMetrics().density)));
        InStreamAdService.allowNonWifiLoad = true;
        final InStreamAd ad = new InStreamAd(this, UNIT);
        ad.setAdListener(new InStreamAdListener() {
            public void onLoadedSuccess() {
                log("onLoadedSuccess");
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
