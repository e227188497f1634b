package com.nordaza.ads.video;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.testing.ServerTest;
import com.nordaza.ads.video.api.FullScreenVideoAd;
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.api.WindowVideoAd;
import com.nordaza.ads.video.core.VideoActivity;
import com.nordaza.ads.video.widget.RoundProgressBar;
import com.nordaza.ads.video.widget.VideoDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Full-screen and window video ads against the stand-in server; Robolectric plays the host's part of the player. */
public class VideoAdTest extends ServerTest {

    /**
     * Records every listener call as text, which the tests match exactly.
     */
    private final List<String> calls = new ArrayList<>();

    private final VideoAdListener listener = new VideoAdListener() {
        public void onLoadSuccess(VideoAd ad) { calls.add("loaded"); }
        public void onLoadFailed(VideoAd ad, int code) { calls.add("loadFailed " + code); }
        public void onVideoAdFinished(VideoAd ad, int type) { calls.add("finished " + type); }
        public void onPlayError(VideoAd ad, int code) { calls.add("playError " + code); }
        public void onReadyPlay(VideoAd ad) { calls.add("ready"); }
        public void onClickAd(int type) { calls.add("click " + type); }
    };

    private void serveAd() throws IOException {
        // A few bytes are enough because the player is simulated and never decodes the file.
        serve("/v.zip", zip("ad.mp4", new byte[] {0, 0, 0, 24}));
        serve("/web.zip", zip("android.html", "<html>end</html>".getBytes(StandardCharsets.UTF_8)));
        serve("/tpl.zip", zip("bg.png", png()));
        serve("/cover.png", png());
        // v_skip 5 is why playToEndPage seeks to 6000 ms. click_url is the landing page the
        // end-page test opens.
        inventory(13, "{\"result\":0,\"ads\":[{\"adslot_id\":1,\"v_file\":\"{server}/v.zip\",\"web_res\":\"{server}/web.zip\","
                + "\"web_temp\":\"{server}/tpl.zip\",\"v_img\":\"{server}/cover.png\",\"v_duration\":15,\"v_control\":1,"
                + "\"v_skip\":5,\"expired\":30,\"logo_position\":9,\"deep_url\":\"open://com.example.game\",\"click_url\":[\"http://example.com/landing\"],"
                + "\"action_url\":[\"{server}/track?action={action}\"]}]}");
    }

    /**
     * Depth-first search returning the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares with any CharSequence the TextView holds.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Loads and shows the full-screen ad, plays it past the skip seconds, skips, and shows the end page. */
    private Activity playToEndPage() throws Exception {
        serveAd();
        FullScreenVideoAd ad = VideoAdService.createFullModelVideoAd(activity, "1-1-1");
        ad.setVideoAdListener(listener);
        ad.loadAd();
        waitFor(() -> calls.contains("loaded"));
        assertTrue(ad.isReady());

        ad.showVideo(activity);
        // Robolectric only records the started intent, so the test builds VideoActivity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        Activity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();

        // The host's part of the player: the local file is prepared and plays past the skip seconds.
        VideoView player = find(video.getWindow().getDecorView(), VideoView.class);
        // The player is given the downloaded local file, not the server URL.
        assertTrue(shadowOf(player).getVideoPath().startsWith("file://"));
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        // 6000 ms is past the 5 skip seconds, so the skip text appears.
        player.seekTo(6000);
        waitFor(() -> findText(video.getWindow().getDecorView(), "跳过广告") != null);
        findText(video.getWindow().getDecorView(), "跳过广告").performClick();

        // The end page: the host's WebView finishes the page and the page navigates to video://close.
        WebView page = find(video.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("android.html"));
        // The end page is asserted visible only after onPageFinished.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        return video;
    }

    /** The host is on Wi-Fi. */
    @Test
    public void fullScreenVideoPlaysSkipsToEndPageAndCloses() throws Exception {
        Activity video = playToEndPage();
        WebView page = find(video.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
        waitFor(() -> calls.contains("finished 212"));
        assertTrue(video.isFinishing());
        waitFor(() -> hit("action=4"));
    }

    @Test
    public void endPageHttpClickOpensLandingPageAndReportsClick() throws Exception {
        Activity video = playToEndPage();
        WebView page = find(video.getWindow().getDecorView(), WebView.class);
        // Returning true means the SDK takes the link. It opens BrowserAdActivity with the URL in
        // a static field.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/landing"));
        Intent landing = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(BrowserAdActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("http://example.com/landing", BrowserAdActivity.url);
        waitFor(() -> hit("/track?action=6"));
    }

    @Test
    public void endPageDownloadClickRequestsApkFromDownloadManager() throws Exception {
        Activity video = playToEndPage();
        WebView page = find(video.getWindow().getDecorView(), WebView.class);
        // On Wi-Fi the download click is expected to reach the DownloadManager at once as request
        // 0.
        onWifi();
        String apk = server.getUrl() + "/app/game.apk";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "download://" + apk);
        // The system DownloadManager gets the request for the APK (ApkDownloadRequestTest plays the rest).
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(apk, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // The ad's app (its package given as an open:// link) is installed: the install is reported.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        waitFor(() -> hit("/track?action=2"));
    }

    @Test
    public void netUnavailableNoticeHasConfirmButton() {
        View.OnClickListener close = v -> calls.add("confirm");
        // The view with id 1049005 must call the given listener once.
        new VideoDialog(activity, VideoDialog.NoticeType.NET_UNAVAILABLE, "", close).findViewById(1049005).performClick();
        assertEquals("[confirm]", calls.toString());
    }

    @Test
    public void windowVideoShowsCoverAndPlaysInLayout() throws Exception {
        serveAd();
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        WindowVideoAd ad = VideoAdService.createWindowModelVideoAd(activity, "1-1-1");
        ad.setVideoAdListener(listener);
        ad.loadAd();
        waitFor(() -> calls.contains("loaded"));

        ad.showVideo(activity, layout);
        waitFor(() -> calls.contains("ready"));
        VideoView player = find(layout, VideoView.class);
        // The player's container stays invisible until the prepared video is played.
        assertEquals(View.INVISIBLE, ((View) player.getParent()).getVisibility());

        onWifi(); // where a prepared window video may auto play
        ad.playAlreadyPreparedVideo();
        waitFor(() -> shadowOf(player).getVideoPath() != null);
        assertTrue(shadowOf(player).getVideoPath().startsWith("file://"));
        assertEquals(View.VISIBLE, ((View) player.getParent()).getVisibility());

        // The host's player prepares and plays; pausing the ad pauses it, resuming seeks back and plays on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad.mp4"), new ShadowMediaPlayer.MediaInfo(15000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource("ad.mp4");
        shadowOf(player).setDuration(15000);
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        player.start();
        player.seekTo(3000);
        ad.onPause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
        player.seekTo(0); // in the background the host's player loses its place
        ad.onResume();
        // onResume seeks back to the 3000 ms saved at pause.
        assertEquals(3000, player.getCurrentPosition());
        // The countdown reads the position only after the seek completes.
        shadowOf(mp).invokeSeekCompleteListener();
        assertEquals(3000, find(layout, RoundProgressBar.class).getProgress()); // the countdown goes on from there
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        ad.onPause(); // as a host leaving its screen: the skip timer stops and ticks into no later test
    }

    /** The window ad's video host is down at first; after the retry the ad already held is downloaded again and played. */
    @Test
    public void windowVideoRetryAfterFailedDownloadPlays() throws Exception {
        serveAd();
        int port;
        // Reserves a free port and closes it, so nothing listens there until videoHost starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Only the video URL moves to that port. The other resources stay on the main server.
        String json = new String(Files.readAllBytes(new File(folder, "13.json").toPath()), StandardCharsets.UTF_8);
        serve("/13.json", json.replace("{server}/v.zip", "http://127.0.0.1:" + port + "/v.zip").getBytes(StandardCharsets.UTF_8));
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        WindowVideoAd ad = VideoAdService.createWindowModelVideoAd(activity, "1-1-1");
        ad.setVideoAdListener(listener);
        ad.loadAd();
        // The video download fails, and the load reports 400.
        waitFor(() -> calls.contains("loadFailed 400"));
        ad.showVideo(activity, layout);

        // A second server over the same folder serves v.zip on the reserved port.
        AdServer videoHost = new AdServer(folder).start(port);
        try {
            // The retry reuses the ad already held, so no new ad request is needed.
            ad.getVideoController().onRetryClick();
            VideoView player = find(layout, VideoView.class);
            waitFor(() -> shadowOf(player).getVideoPath() != null);
            assertTrue(shadowOf(player).getVideoPath().startsWith("file://"));
        } finally {
            videoHost.stop();
        }
    }

    /** A window ad opened scaled leaves VideoActivity's layout when that activity is destroyed; one with no ad turns. */
    @Test
    public void scaledWindowLeavesVideoActivityAtDestroy() {
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        WindowVideoAd ad = VideoAdService.createWindowModelVideoAd(activity, "1-1-1");
        ad.showVideo(activity, layout);
        View window = layout.getChildAt(0);
        // Opening scaled moves the window view into VideoActivity's layout.
        ad.openScaledVideo(activity);
        ActivityController<VideoActivity> scaled =
                Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertTrue(window.getParent() != null && window.getParent() != layout);
        // At destroy the view leaves VideoActivity and is not put back in layout.
        scaled.pause().stop().destroy();
        assertNull(window.getParent());

        // A VideoActivity started without an ad must take a configuration change without throwing.
        VideoActivity empty = Robolectric.buildActivity(VideoActivity.class).setup().get();
        empty.onConfigurationChanged(new Configuration(empty.getResources().getConfiguration()));
    }

    /** A host with no listener plays too early (only logged), and shows a full-screen ad from its application context. */
    @Test
    public void earlyPlayWithoutListenerAndShowFromApplicationContext() {
        // A window ad with no listener played before loading must not throw.
        VideoAdService.createWindowModelVideoAd(activity, "1-1-1").playAlreadyPreparedVideo();
        VideoAdService.createFullModelVideoAd(activity, "1-1-1").showVideo(activity.getApplicationContext());
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // Outside an activity Android starts an activity only in a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void badUnitIdStillMakesTheAd() {
        // A unit id that does not split still yields an ad object.
        assertNotNull(VideoAdService.createFullModelVideoAd(activity, "bad"));
    }

    @Test
    public void noAdReportsLoadFailedAndPlayError() {
        FullScreenVideoAd ad = VideoAdService.createFullModelVideoAd(activity, "1-1-1");
        ad.setVideoAdListener(listener);
        ad.loadAd();
        // Without inventory, loadFailed 201 comes first and playError 204 follows.
        waitFor(() -> calls.contains("playError 204"));
        assertEquals("loadFailed 201", calls.get(0));
        assertTrue(!ad.isReady());
    }
}
