package com.nordaza.ads.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;


import com.nordaza.ads.splash.core.ResponseCache;
import com.nordaza.ads.splash.core.SplashAd;
import com.nordaza.ads.splash.listener.SplashAdListener;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash job through SplashAd against the stand-in ad server. */
public class SplashAdTest extends ServerTest {

    private final List<String> events = new ArrayList<>();

    /** Splash ads cached by an earlier test of this JVM would be served without a request. */
    @Before
    public void emptyCache() {
        // Drains the shared cache. The loop body is empty on purpose.
        while (ResponseCache.getInstance().pollResponse() != null) {
        }
    }

    private SplashAd load() {
        // The splash unit id. It splits into three parts, unlike "bad".
        return load("1-1-7");
    }

    private SplashAd load(String unit) {
        SplashAd ad = new SplashAd(unit);
        ad.setAdListener(new SplashAdListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onFailed(int reason) { events.add("failed " + reason); }
            @Override public void onAdShowSuccess() { events.add("shown"); }
            @Override public void onAdClose() { events.add("close"); }
            @Override public void onAdClick() { events.add("click"); }
        });
        ad.loadAd();
        return ad;
    }

    /** Loads the ad and shows it in a new parent of the activity, once loaded. */
    private FrameLayout loadAndShow() {
        SplashAd ad = load();
        waitFor(() -> events.contains("loaded"));
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        ad.showAd(parent);
        waitFor(() -> events.contains("shown"));
        return parent;
    }

    @Test
    public void loadsShowsAndSkips() throws Exception {
        // show_duration 3 and skip 0 keep the ad up until the test closes it.
        inventory(15, "{\"result\":0,\"ads\":[{\"adslot_id\":7,\"resource\":\"{server}/splash.png\",\"control\":1,"
                + "\"click_type\":2,\"show_duration\":3,\"skip\":0,\"action_url\":[\"{server}/track?action={action}\"],"
                + "\"click_url\":[\"{server}/landing.html\"]}]}");
        serve("/splash.png", png());
        SplashAd ad = load();
        waitFor(() -> events.contains("loaded"));
        assertTrue(ad.isReady());

        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        ad.showAd(parent);
        // Showing the ad reports action 5.
        waitFor(() -> events.contains("shown") && hit("action=5"));
        assertEquals(1, parent.getChildCount());

        // Clicking the view with id 2307413 closes the ad. It reports action 7 and removes the ad
        // view from the parent.
        parent.getChildAt(0).findViewById(2307413).performClick();
        waitFor(() -> events.contains("close") && hit("action=7"));
        assertEquals(0, parent.getChildCount());
    }

    /** Click type 1 with the APK on disk: the system installer gets it, and its install is reported. */
    @Test
    public void clickInstallsApkAndReportsInstall() throws Exception {
        inventory(15, "{\"result\":0,\"ads\":[{\"adslot_id\":7,\"resource\":\"{server}/splash.png\",\"click_type\":1,"
                + "\"deep_url\":\"com.example.game\",\"action_url\":[\"{server}/track?action={action}\"],"
                + "\"click_url\":[\"{server}/app.apk\"]}]}");
        serve("/splash.png", png());
        // The APK is placed before the click, so the click installs it instead of downloading.
        apkOnDisk(server.getUrl() + "/app.apk");
        FrameLayout parent = loadAndShow();

        parent.getChildAt(0).findViewById(2306867).performClick();
        // One report carries actions 1 and 6 together.
        waitFor(() -> events.contains("click") && hit("action=1,6"));
        assertInstallStarted();
        // The package matches deep_url, so its arrival reports action 2.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        waitFor(() -> hit("action=2"));
    }

    /** Mobile data, APK not on disk: the tap cancelled in the dialog is reported once (the image tap), the taps after it twice. */
    @Test
    public void clickCancelledInDialogIsNotReported() throws Exception {
        // onWifi is not called here. show_duration 30 keeps the ad on screen through all three
        // taps.
        inventory(15, "{\"result\":0,\"ads\":[{\"adslot_id\":7,\"resource\":\"{server}/splash.png\",\"click_type\":1,\"show_duration\":30,"
                + "\"deep_url\":\"com.example.game\",\"action_url\":[\"{server}/track?action={action}\"],\"click\":[\"{server}/clk\"],"
                + "\"click_url\":[\"{server}/app.apk\"]}]}");
        serve("/splash.png", png());
        FrameLayout parent = loadAndShow();

        parent.getChildAt(0).findViewById(2306867).performClick();
        // The negative button cancels the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        apkOnDisk(server.getUrl() + "/app.apk");
        parent.getChildAt(0).findViewById(2306867).performClick();
        parent.getChildAt(0).findViewById(2306867).performClick();
        // One /clk hit for the cancelled tap plus two for each of the two later taps: 1 + 2 + 2 =
        // 5.
        waitFor(() -> hits().stream().filter(h -> h.contains("/clk")).count() == 5);
    }

    @Test
    public void noAdFails201() throws Exception {
        // No inventory file is served, so the first load fails with 201.
        SplashAd ad = load();
        waitFor(() -> events.contains("failed 201"));
        assertFalse(ad.isReady());

        inventory(15, "{\"result\":3,\"ads\":[]}");
        ad.loadAd();
        // Waits for the second failure, then checks the order of both.
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("failed 201", "failed 2"), events);
        assertFalse(ad.isReady());
    }

    /** A unit id that does not split into three parts: the load fails through the listener. */
    @Test
    public void badUnitIdFailsThroughTheListener() {
        SplashAd ad = load("bad");
        // Asserted without waiting, so a bad unit id fails synchronously with -1.
        assertEquals(Arrays.asList("failed -1"), events);
        assertFalse(ad.isReady());
    }
}
