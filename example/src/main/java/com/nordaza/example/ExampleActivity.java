package com.nordaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.AdServices;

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
            default:
                log("unknown format " + format);
        }
    }

    static void log(String callback) {
        System.out.println("CALLBACK " + callback);
    }
}
