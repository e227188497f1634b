package com.nordaza.ads.nativead.video;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nordaza.ads.nativead.video.controller.VideoNativeAdController;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;
import com.nordaza.ads.nativead.video.view.ScrollTracker;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native video ads run against the local ad server. Each test waits through ServerTest.waitFor,
 * which idles the main looper between polls.
 */
public class VideoNativeAdTest extends ServerTest {

    /**
     * Builds one adslot type 18 answer with a single ad whose video creative is the zip at zipUrl.
     * The server fills "{server}", and the SDK fills "{action}" when it reports.
     */
    private static String ad(String zipUrl) {
        return "{\"result\":0,\"ads\":[{\"adslot_id\":1,\"click_type\":1,\"expired\":30,\"title\":\"T\","
                + "\"logo_url\":\"{server}/logo.png\",\"videos\":[{\"file\":\"" + zipUrl + "\",\"shot\":\"{server}/cover.png\"}],"
                + "\"action_url\":[\"{server}/track?action={action}\"],\"exposure\":[\"{server}/impression\"],"
                + "\"click_url\":[\"{server}/app.apk\"]}]}";
    }

    @Test
    public void loadsShowsCoverPlaysWhenVisibleAndReportsImpression() throws Exception {
        inventory(18, ad("{server}/v.zip"));
        serve("/logo.png", png());
        serve("/cover.png", png());
        serve("/v.zip", zip("v.mp4", new byte[]{1, 2, 3}));
        final AtomicInteger loaded = new AtomicInteger(-1);
        final AtomicInteger calls = new AtomicInteger();
        VideoNativeAdsManager manager = new VideoNativeAdsManager("1-1-8", 1);
        // Two loads are started back to back. The second listener must be called exactly once,
        // with one ad.
        manager.loadAds((unitId, adsSize) -> { });
        manager.loadAds((unitId, adsSize) -> {
            calls.incrementAndGet();
            loaded.set(adsSize);
        });
        waitFor(() -> loaded.get() >= 0);
        // Waits one more second after the first callback so that a late duplicate callback would
        // still be counted.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, loaded.get());
        assertEquals(1, calls.get());

        VideoNativeAd ad = manager.nextCacheAd();
        assertEquals("T", ad.getTitle());
        assertFalse(ad.checkAdIsExpire());
        ad.enableAutoPlayVideo();
        VideoNativeAdView adView = new VideoNativeAdView(activity);
        MediaView mediaView = new MediaView(activity);
        adView.addView(mediaView);
        mediaView.setNativeAd(ad);
        ad.registerView(adView);
        // MediaView holds the VideoView at index 0 and the cover ImageView at index 1. The cover
        // must already have its image.
        VideoView video = (VideoView) mediaView.getChildAt(0);
        assertNotNull(((ImageView) mediaView.getChildAt(1)).getDrawable());
        String path = shadowOf(video).getVideoPath();
        assertNotNull(path);

        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // Playback starts only after the view is attached with a 300 px height and auto play is
        // enabled.
        waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
        // The impression is not sent when playback starts. It is sent when playback completes.
        assertFalse(hit("/impression"));

        // The platform's player ends the registered file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // MediaInfo(3000, 0) registers a 3000 ms duration and no preparation delay for the
        // registered path, so prepare succeeds.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        waitFor(() -> hit("/impression"));
    }

    @Test
    public void failedCreativeDownloadFailsOnce() throws Exception {
        // The creative URL points at loopback port 1. The test expects that download to fail while
        // the logo and cover still load.
        inventory(18, ad("http://127.0.0.1:1/v.zip"));
        serve("/logo.png", png());
        serve("/cover.png", png());
        final AtomicInteger failures = new AtomicInteger();
        VideoNativeAd ad = new VideoNativeAd("1-1-8");
        ad.setNativeAdListener(new VideoNativeAdListener() {
            public void onDisplayAd(VideoNativeAd nativeAd) { }
            public void onClickAd(VideoNativeAd nativeAd) { }
            public void onReceiveAd(VideoNativeAd nativeAd) { }
            public void onFailed(VideoNativeAd nativeAd, int errorCode) {
                failures.incrementAndGet();
            }
        });
        ad.loadAd();
        waitFor(() -> failures.get() > 0);
        // Waits one more second so that a second onFailed call would be counted.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, failures.get());
    }

    @Test
    public void emptyAnswersFailAndKeepNoAd() throws Exception {
        final AtomicInteger failed = new AtomicInteger();
        VideoNativeAd ad = new VideoNativeAd("1-1-8");
        ad.setNativeAdListener(new VideoNativeAdListener() {
            public void onDisplayAd(VideoNativeAd nativeAd) { }
            public void onClickAd(VideoNativeAd nativeAd) { }
            public void onReceiveAd(VideoNativeAd nativeAd) { }
            public void onFailed(VideoNativeAd nativeAd, int errorCode) {
                failed.set(errorCode);
            }
        });
        ad.loadAd();
        waitFor(() -> failed.get() == 201);
        assertFalse(ad.isReady());
        inventory(18, "{\"result\":3,\"ads\":[]}");
        ad.loadAd();
        waitFor(() -> failed.get() == 2);
    }

    @Test
    public void badUnitIdFailsThroughTheListener() {
        final AtomicInteger loaded = new AtomicInteger(-1);
        new VideoNativeAdsManager("bad", 2).loadAds((unitId, adsSize) -> loaded.set(adsSize));
        // This is asserted without waiting, so a unit id that does not split must reach the
        // listener synchronously with size 0.
        assertEquals(0, loaded.get());
    }

    @Test
    public void clicksWithoutClickUrlOrAdAndInstallWithoutPackage() throws Exception {
        // The same ad without click_url. A click on the registered view must still report action
        // 6.
        inventory(18, ad("{server}/v.zip").replace(",\"click_url\":[\"{server}/app.apk\"]", ""));
        serve("/logo.png", png());
        serve("/cover.png", png());
        serve("/v.zip", zip("v.mp4", new byte[]{1, 2, 3}));
        final AtomicInteger loaded = new AtomicInteger(-1);
        VideoNativeAdsManager manager = new VideoNativeAdsManager("1-1-8", 1);
        manager.loadAds((unitId, adsSize) -> loaded.set(adsSize));
        waitFor(() -> loaded.get() >= 0);
        VideoNativeAdView adView = new VideoNativeAdView(activity);
        manager.nextCacheAd().registerView(adView);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView);
        adView.performClick();
        waitFor(() -> hit("action=6"));

        // An ad that never loaded must take registerView, a click and onNotify(3, null) without
        // throwing. Nothing else is asserted.
        VideoNativeAd notLoaded = new VideoNativeAd("1-1-8");
        VideoNativeAdView other = new VideoNativeAdView(activity);
        notLoaded.registerView(other);
        other.performClick();
        new VideoNativeAdController(notLoaded).onNotify(3, null);
    }

    @Test
    public void mediaViewPlaysAnExistingFile() throws Exception {
        File file = temp.newFile("v.mp4");
        MediaView mediaView = new MediaView(activity);
        mediaView.loadVideo(file.getPath());
        assertEquals(file.getPath(), shadowOf((VideoView) mediaView.getChildAt(0)).getVideoPath());
    }

    @Test
    public void reattachingKeepsOneLayoutListener() {
        VideoNativeAdView adView = new VideoNativeAdView(activity);
        FrameLayout root = activity.findViewById(android.R.id.content);
        root.addView(adView);
        // Idling runs the work posted at attach before the listeners are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int listeners = layoutListeners(adView);
        root.removeView(adView);
        root.addView(adView);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(listeners, layoutListeners(adView));
    }

    private static int layoutListeners(View view) {
        // Reads the observer's private listener list by reflection, so this depends on the
        // framework's field name.
        Object list = ReflectionHelpers.getField(view.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.callInstanceMethod(list, "size");
    }

    @Test
    public void scrollCallbackGetsThePreviousScroll() {
        View view = new View(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
        final AtomicInteger lastY = new AtomicInteger(-1);
        // The last callback argument is the previous Y. After scrolling to 10 and then 20, it
        // holds 10.
        new ScrollTracker().track(view, (v, newX, newY, lastX, previousY) -> lastY.set(previousY));
        view.scrollTo(0, 10);
        // The scroll-changed event is dispatched by hand through the observer after each scrollTo.
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        view.scrollTo(0, 20);
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(10, lastY.get());
    }
}
