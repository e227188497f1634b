package com.nordaza.ads.interstitial;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordaza.ads.interstitial.activity.InterstitialActivity;
import com.nordaza.ads.interstitial.core.InterstitialAd;
import com.nordaza.ads.interstitial.listener.InterstitialListener;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialAdTest extends ServerTest {

    private final List<String> calls = new ArrayList<>();

    private InterstitialAd load() {
        // The default unit id splits into three parts on "-".
        return load("1-1-4");
    }

    private InterstitialAd load(String unit) {
        InterstitialAd ad = new InterstitialAd(unit);
        ad.setListener(new InterstitialListener() {
            public void onAdLoaded() { calls.add("loaded"); }
            public void onAdShowFailed(int code) { calls.add("failed " + code); }
            public void onAdShowSuccess() { calls.add("shown"); }
            public void onAdClose() { calls.add("close"); }
            public void onAdClick() { calls.add("click"); }
        });
        ad.loadAd();
        return ad;
    }

    /** The page's script navigating: Robolectric's WebView runs none, so the test hands the URL over. */
    private static void navigate(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Loads the ad, lets its page finish and shows it through InterstitialActivity; returns the page. */
    private WebView loadAndShow() throws Exception {
        InterstitialAd ad = load();
        waitFor(() -> calls.contains("loaded"));
        // The ad's private adView holds the WebView as its first child.
        WebView web = (WebView) ((ViewGroup) getAdViewOf(ad)).getChildAt(0);
        // Marks the page as finished loading; the ad is not ready before this.
        navigate(web, "biddingx://finishLoad");
        ad.showAd();
        // Robolectric starts no activities, so the activity is built from the recorded intent to
        // run the show.
        Robolectric.buildActivity(InterstitialActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> calls.contains("shown"));
        return web;
    }

    @Test
    public void loadsShowsInItsActivityClicksAndCloses() throws Exception {
        inventory(14, "{\"result\":0,\"ads\":[{\"click_type\":2,\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click\":[\"{server}/clk\"],\"click_url\":[\"{server}/landing\"]}]}");
        InterstitialAd ad = load();
        waitFor(() -> calls.contains("loaded"));
        ad.showAd();
        // showAd before the page has finished loading starts no activity.
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity() == null);
        // once the page has loaded, the ad is shown through InterstitialActivity
        WebView web = (WebView) ((ViewGroup) getAdViewOf(ad)).getChildAt(0);
        // The resource HTML is loaded as data into the WebView.
        assertEquals("<html>ad</html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        navigate(web, "biddingx://finishLoad");
        assertTrue(ad.isReady());
        ad.showAd();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InterstitialActivity> screen = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        // Showing hits the action tracker with action 5.
        waitFor(() -> calls.contains("shown") && hit("action=5"));
        // An ad can be shown only once per load.
        assertFalse(ad.isReady());

        navigate(web, "biddingx://click");
        waitFor(() -> calls.contains("click") && hit("/clk"));
        navigate(web, "biddingx://close");
        // The close navigation finishes the activity.
        assertTrue(screen.get().isFinishing());
        // The lifecycle is run down to destroy before the close and action 8 are awaited.
        screen.pause().stop().destroy();
        waitFor(() -> calls.contains("close") && hit("action=8"));
    }

    /** Click type 1 with the APK on disk: one onAdClick a tap, the installer gets the APK, a second tap is handled again. */
    @Test
    public void clickInstallsApkOnDiskOnceATap() throws Exception {
        inventory(14, "{\"result\":0,\"ads\":[{\"click_type\":1,\"deep_url\":\"com.example.game\",\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click_url\":[\"{server}/app.apk\"]}]}");
        apkOnDisk(server.getUrl() + "/app.apk");
        WebView web = loadAndShow();

        navigate(web, "biddingx://click");
        // With the APK on disk, a tap reports action 1,6 to the action tracker.
        waitFor(() -> hit("action=1,6"));
        assertEquals(Arrays.asList("loaded", "shown", "click"), calls);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // The broadcast package matches deep_url, so the install is reported with action 2.
        waitFor(() -> hit("action=2"));

        navigate(web, "biddingx://click");
        // The second tap must report action 1,6 again, giving two hits.
        waitFor(() -> hits().stream().filter(h -> h.contains("action=1,6")).count() == 2);
        assertEquals(Arrays.asList("loaded", "shown", "click", "click"), calls);
    }

    /** Mobile data, APK not on disk: the tap cancelled in the dialog is not reported to the click trackers, the taps after it are. */
    @Test
    public void clickCancelledInDialogIsNotReported() throws Exception {
        inventory(14, "{\"result\":0,\"ads\":[{\"click_type\":1,\"deep_url\":\"com.example.game\",\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click\":[\"{server}/clk\"],\"click_url\":[\"{server}/app.apk\"]}]}");
        WebView web = loadAndShow();

        navigate(web, "biddingx://click");
        // The cancelled tap must not reach the click tracker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From here the APK is on disk, so later taps go to the installer.
        apkOnDisk(server.getUrl() + "/app.apk");
        navigate(web, "biddingx://click");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        waitFor(() -> hit("action=2"));
        navigate(web, "biddingx://click");
        // Two /clk hits: one for each tap after the cancelled one.
        waitFor(() -> hits().stream().filter(h -> h.contains("/clk")).count() == 2);
    }

    @Test
    public void noAdFailsWithItsCode() throws Exception {
        InterstitialAd ad = load();
        // No inventory has been set, so the load fails.
        waitFor(() -> !calls.isEmpty());
        assertEquals("failed 201", calls.get(0));
        assertFalse(ad.isReady());

        inventory(14, "{\"result\":3,\"ads\":[]}");
        ad.loadAd();
        waitFor(() -> calls.size() == 2);
        // A result of 3 from the server reaches the listener as code 2.
        assertEquals(Arrays.asList("failed 201", "failed 2"), calls);
        assertFalse(ad.isReady());
    }

    /** A unit id that does not split into three parts: the load fails through the listener. */
    @Test
    public void badUnitIdFailsThroughTheListener() {
        InterstitialAd ad = load("bad");
        // Asserted with no wait: the failure is reported during loadAd itself.
        assertEquals(Arrays.asList("failed -1"), calls);
        assertFalse(ad.isReady());
    }

    private static Object getAdViewOf(InterstitialAd ad) throws Exception {
        // Reads the private field by reflection; renaming adView breaks this test.
        java.lang.reflect.Field field = InterstitialAd.class.getDeclaredField("adView");
        field.setAccessible(true);
        return field.get(ad);
    }
}
