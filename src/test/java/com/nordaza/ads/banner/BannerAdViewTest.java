package com.nordaza.ads.banner;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordaza.ads.banner.core.BannerAd;
import com.nordaza.ads.banner.listener.BannerAdListener;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test sets the server's inventory, attaches a banner to the activity's content view, and
 * collects listener callbacks in calls in arrival order.
 */
public class BannerAdViewTest extends ServerTest {

    private final List<String> calls = new ArrayList<>();

    private BannerAdView banner() {
        return banner("1-1-3");
    }

    private BannerAdView banner(String unitId) {
        BannerAdView view = new BannerAdView(activity, unitId);
        view.setAdListener(new BannerAdListener() {
            public void onAdShowFailed(int code, BannerAd ad) { calls.add("failed " + code); }
            public void onAdShowSuccess(BannerAd ad) { calls.add("shown"); }
            public void onAdClose(BannerAd ad) { calls.add("close"); }
            public void onAdClick(BannerAd ad) { calls.add("click"); }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    /** The page's script navigating: Robolectric's WebView runs none, so the test hands the URL over. */
    private static void navigate(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void loadsShowsClicksAndCloses() throws Exception {
        inventory(16, "{\"result\":0,\"ads\":[{\"click_type\":2,\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click_url\":[\"{server}/landing\"]}]}");
        BannerAdView view = banner();
        WebView web = (WebView) view.getChildAt(0);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals("<html>ad</html>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        navigate(web, "biddingx://finishLoad");
        // The test expects the tracking URL to report action 5 for the show, 6 for the click and 8
        // for the close.
        waitFor(() -> calls.contains("shown") && hit("action=5"));
        navigate(web, "biddingx://click");
        waitFor(() -> calls.contains("click") && hit("action=6"));
        navigate(web, "biddingx://close");
        waitFor(() -> calls.contains("close") && hit("action=8"));
        assertEquals(View.GONE, view.getVisibility());
    }

    /** Click type 1 with the APK on disk: one onAdClick a tap, the installer gets the APK, a second tap is handled again. */
    @Test
    public void clickInstallsApkOnDiskOnceATap() throws Exception {
        inventory(16, "{\"result\":0,\"ads\":[{\"click_type\":1,\"deep_url\":\"com.example.game\",\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click_url\":[\"{server}/app.apk\"]}]}");
        apkOnDisk(server.getUrl() + "/app.apk");
        WebView web = (WebView) banner().getChildAt(0);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        navigate(web, "biddingx://finishLoad");

        navigate(web, "biddingx://click");
        // One tracking hit carries both codes 1 and 6 for this click.
        waitFor(() -> hit("action=1,6"));
        assertEquals(Arrays.asList("shown", "click"), calls);
        // An install broadcast for the deep_url package must produce the action 2 hit.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        waitFor(() -> hit("action=2"));

        navigate(web, "biddingx://click");
        waitFor(() -> hits().stream().filter(h -> h.contains("action=1,6")).count() == 2);
        assertEquals(Arrays.asList("shown", "click", "click"), calls);
    }

    /** Click type 1, APK not on disk, a macro in click_url: the click downloads it where a later tap finds it. */
    @Test
    public void clickDownloadsApkWhereTheNextTapFindsIt() throws Exception {
        inventory(16, "{\"result\":0,\"ads\":[{\"click_type\":1,\"deep_url\":\"com.example.game\",\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click_url\":[\"{server}/app.apk?t={time}\"]}]}");
        serve("/app.apk", new byte[]{'P', 'K', 3, 4});
        onWifi();
        WebView web = (WebView) banner().getChildAt(0);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        navigate(web, "biddingx://finishLoad");

        navigate(web, "biddingx://click");
        answerDownload(activity, 0);
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        assertInstallStarted();

        navigate(web, "biddingx://click");
        assertInstallStarted();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Two taps make one DownloadManager request, so the second tap used the downloaded file.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    /** Mobile data, APK not on disk: the tap cancelled in the dialog is not reported as a click, the taps after it are. */
    @Test
    public void clickCancelledInDialogIsNotReported() throws Exception {
        inventory(16, "{\"result\":0,\"ads\":[{\"click_type\":1,\"deep_url\":\"com.example.game\",\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click_url\":[\"{server}/app.apk\"]}]}");
        WebView web = (WebView) banner().getChildAt(0);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        navigate(web, "biddingx://finishLoad");

        navigate(web, "biddingx://click");
        // The main looper is idled so the cancellation has finished before the next taps.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        apkOnDisk(server.getUrl() + "/app.apk");
        navigate(web, "biddingx://click");
        navigate(web, "biddingx://click");
        // Exactly two action 6 hits prove that the cancelled tap reported nothing.
        waitFor(() -> hits().stream().filter(h -> h.contains("action=6")).count() == 2);
    }

    @Test
    public void noAdFailsWithItsCode() throws Exception {
        // No inventory is set, and the test expects failure code 201.
        BannerAdView view = banner();
        waitFor(() -> !calls.isEmpty());
        assertEquals("failed 201", calls.get(0));
        assertFalse(calls.contains("shown"));
        assertFalse(view.bannerAd.isReady());

        // A response with result 3 and no ads must surface as failure code 2 on a reload.
        inventory(16, "{\"result\":3,\"ads\":[]}");
        view.bannerAd.loadAd();
        waitFor(() -> calls.size() == 2);
        assertEquals(Arrays.asList("failed 201", "failed 2"), calls);
        assertFalse(view.bannerAd.isReady());
    }

    @Test
    public void badUnitIdFailsThroughTheListener() {
        banner("1-1-x");
        waitFor(() -> !calls.isEmpty());
        // A malformed unit id is reported through the listener, not thrown.
        assertEquals(Arrays.asList("failed -1"), calls);
    }

    /** A refresh answered with no ad keeps the shown ad: a later tap is still handled. */
    @Test
    public void emptyRefreshKeepsTheShownAd() throws Exception {
        inventory(16, "{\"result\":0,\"ads\":[{\"click_type\":2,\"refresh\":1,\"resource\":\"<html>ad</html>\","
                + "\"action_url\":[\"{server}/track?action={action}\"],\"click_url\":[\"{server}/landing\"]}]}");
        BannerAdView view = banner();
        WebView web = (WebView) view.getChildAt(0);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        navigate(web, "biddingx://finishLoad");
        waitFor(() -> calls.contains("shown"));

        inventory(16, "{\"result\":1,\"ads\":[]}");
        // Advancing the clock 1100 ms lets the refresh asked for by "refresh":1 run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // This waits up to 100 rounds of 30 ms, about 3 s, for the empty refresh to clear the
        // controller's ad info. The tap below must still be handled.
        for (int i = 0; i < 100 && view.bannerAd.getController().getAdInfo() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        navigate(web, "biddingx://click");
        waitFor(() -> calls.contains("click") && hit("action=6"));
    }

    /** An ancestor set to GONE hides the banner, which then no longer counts as on screen for its refresh. */
    @Test
    public void goneAncestorHidesBanner() {
        BannerAdView view = banner();
        ((View) view.getParent()).setVisibility(View.GONE);
        // The visible field must follow an ancestor's visibility, not just the banner's own.
        assertFalse(view.visible);
    }
}
