package com.nordaza.ads.nativead.video;

import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class VideoNativeAdTest extends ServerTest {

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
        final AtomicInteger failed = new AtomicInteger(-1);
        VideoNativeAdsManager manager = new VideoNativeAdsManager("1-1-8", 1);
        manager.loadAds((unitId, failedCount) -> failed.set(failedCount));
        waitFor(() -> failed.get() >= 0);
        assertEquals(0, failed.get());

        VideoNativeAd ad = manager.nextCacheAd();
        assertEquals("T", ad.getTitle());
        ad.enableAutoPlayVideo();
        VideoNativeAdView adView = new VideoNativeAdView(activity);
        MediaView mediaView = new MediaView(activity);
        adView.addView(mediaView);
        mediaView.setNativeAd(ad);
        ad.registerView(adView);
        VideoView video = (VideoView) mediaView.getChildAt(0);
        assertNotNull(((ImageView) mediaView.getChildAt(1)).getDrawable());
        String path = shadowOf(video).getVideoPath();
        assertNotNull(path);

        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 300));
        waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
        assertFalse(hit("/impression"));

        // The platform's player ends the registered file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        waitFor(() -> hit("/impression"));
    }

    @Test
    public void failedCreativeDownloadFailsOnce() throws Exception {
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
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, failures.get());
    }
}
