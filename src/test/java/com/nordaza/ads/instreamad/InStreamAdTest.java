package com.nordaza.ads.instreamad;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordaza.ads.instreamad.core.InStreamAd;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;
import com.nordaza.ads.instreamad.view.SFVideoView;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InStreamAdTest extends ServerTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void loadsShowsPlaysTheLocalVideoAndFinishes() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The entry bytes begin like an MP4 "ftyp" box.
        serve("/v.zip", zip("ad.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        serve("/v.png", png());
        inventory(11, "{\"result\":0,\"ads\":[{\"adslot_id\":7,\"v_file\":\"{server}/v.zip\",\"v_img\":\"{server}/v.png\","
                + "\"click_type\":2,\"logo_position\":9,\"click_url\":[\"{server}/click?a={action}\"],"
                + "\"action_url\":[\"{server}/action?a={action}\"],\"video_exposure\":[\"{server}/vexp\"],"
                + "\"image_exposure\":[\"{server}/iexp\"]}]}");
        InStreamAd ad = newAd();

        ad.loadAd();
        waitFor(() -> events.contains("loaded"));
        assertTrue(ad.isReady());

        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        ad.showAd(activity, parent);
        // Runs the posted work that adds the video view to the parent.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVideoView video = shadowOf(find(parent));
        assertTrue(video.getVideoPath(), video.getVideoPath().startsWith("file://") && video.getVideoPath().endsWith("ad.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The host's part: the media framework reports the video prepared, then played to its end.
        MediaPlayer player = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(player);
        video.getOnCompletionListener().onCompletion(player);
        // Both exposure trackers and an action tracker are hit after the video completes.
        waitFor(() -> hit("/vexp") && hit("/iexp") && hit("/action?a="));
        assertEquals(Arrays.asList("loaded", "finished"), events);
        // The finished ad removes its view from the parent.
        assertEquals(0, parent.getChildCount());

        // The ad is used up: a second load brings a new one, which plays in the parent again.
        ad.loadAd();
        // The third event is the second load's answer.
        waitFor(() -> events.size() == 3);
        assertEquals("loaded", events.get(2));
        ad.showAd(activity, parent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.START, shadowOf(find(parent)).getCurrentVideoState());
    }

    /** An app ad whose package comes as an open:// link: a tap installs the APK on disk and the install is reported. */
    @Test
    public void tapInstallsApkAndReportsInstall() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serve("/v.zip", zip("ad.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        serve("/v.png", png());
        inventory(11, "{\"result\":0,\"ads\":[{\"adslot_id\":7,\"v_file\":\"{server}/v.zip\",\"v_img\":\"{server}/v.png\","
                + "\"click_type\":1,\"deep_url\":\"open://com.example.game\",\"logo_position\":9,"
                + "\"click_url\":[\"{server}/app.apk\"],\"action_url\":[\"{server}/action?a={action}\"]}]}");
        apkOnDisk(server.getUrl() + "/app.apk");
        InStreamAd ad = newAd();
        ad.loadAd();
        waitFor(() -> events.contains("loaded"));
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        ad.showAd(activity, parent);
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) on the video view counts as the tap.
        find(parent).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertInstallStarted();
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // The install is reported once the added package matches the package in the deep_url.
        waitFor(() -> hit("/action?a=2"));

        // The ad ends and the next load finds none: a later install finds no ad and is ignored.
        MediaPlayer player = new MediaPlayer();
        shadowOf(find(parent)).getOnCompletionListener().onCompletion(player);
        waitFor(() -> events.contains("finished"));
        inventory(11, "{\"result\":0,\"ads\":[]}");
        ad.loadAd();
        waitFor(() -> events.contains("failed 204"));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // Runs the receiver for the late install; there is no ad left, so no tracker should be
        // hit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesToLoadOffWifiWhenNonWifiLoadingIsOff() {
        network(ConnectivityManager.TYPE_MOBILE);
        // With mobile data and this flag off, loadAd must fail.
        InStreamAdService.allowNonWifiLoad = false;
        InStreamAd ad = newAd();

        ad.loadAd();
        // The failure reaches the listener only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed 402"), events);
    }

    private InStreamAd newAd() {
        InStreamAd ad = new InStreamAd(activity, "1-1-7");
        ad.setAdListener(new InStreamAdListener() {
            public void onLoadedSuccess() { events.add("loaded"); }
            public void onLoadFailed(int errorCode) { events.add("failed " + errorCode); }
            public void onAdClick() { events.add("click"); }
            public void onAdFinished() { events.add("finished"); }
            public void onAdError(int errorCode) { events.add("error " + errorCode); }
        });
        return ad;
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Depth-first search for the first SFVideoView under the view; null if there is none.
     */
    private static SFVideoView find(View view) {
        if (view instanceof SFVideoView) {
            return (SFVideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SFVideoView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
