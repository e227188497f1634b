package com.nordaza.ads.nativead;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.nativead.core.NativeAd;
import com.nordaza.ads.nativead.core.NativeAdController;
import com.nordaza.ads.nativead.listener.NativeAdListener;
import com.nordaza.ads.testing.ServerTest;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NativeAdTest extends ServerTest {

    private static final String AD = "{\"result\":0,\"ads\":[{\"adslot_id\":1,\"click_type\":2,\"expired\":30,"
            + "\"title\":\"T\",\"desc\":\"D\",\"button\":\"B\",\"icon\":\"{server}/icon.png\",\"logo_url\":\"{server}/logo.png\","
            + "\"imgs\":[\"{server}/img.png\"],\"exposure\":[\"{server}/impression\"],\"click\":[\"{server}/click\"],"
            + "\"click_url\":[\"{server}/landing\"]}]}";

    @After
    public void dropControllers() {
        // the controllers stay registered for install events until collected; later tests dispatch installs
        AdEventDispatcher.getInstance().clearAll();
    }

    @Test
    public void loadsShowsAndClicks() throws Exception {
        inventory(17, AD);
        serve("/icon.png", png());
        serve("/logo.png", png());
        serve("/img.png", png());
        // -1 means the load has not answered yet; any answer sets 0 or more.
        final AtomicInteger failed = new AtomicInteger(-1);
        NativeAdsManager manager = new NativeAdsManager("1-1-7", 2);
        // The callback gets the number of ads in the batch that failed, out of the 2 requested.
        manager.loadAds((unitId, failedCount) -> failed.set(failedCount));
        waitFor(() -> failed.get() >= 0);
        assertEquals(0, failed.get());

        NativeAd ad = manager.nextCacheAd();
        // Each call returns a different ad from the two cached.
        assertTrue(ad != manager.nextCacheAd());
        assertEquals("T", ad.getTitle());
        assertEquals("D", ad.getDescription());
        assertEquals("B", ad.getButtonContent());
        // The image is decoded, not just saved: its width is read from the bitmap.
        assertEquals(4, ad.getImages().get(0).getWidth());
        assertNotNull(ad.getIconImage().getDrawable());
        assertNotNull(ad.getLogoImage().getDrawable());

        NativeAdView view = new NativeAdView(activity);
        // A child view, so the registered view has content to click.
        view.addView(new TextView(activity));
        ad.registerView(view);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
        // The impression is tracked once the registered view is attached to the window.
        waitFor(() -> hit("/impression"));
        view.performClick();
        waitFor(() -> hit("/click"));
    }

    @Test
    public void noAdReportsAllFailed() {
        final AtomicInteger failed = new AtomicInteger(-1);
        NativeAdsManager manager = new NativeAdsManager("1-1-7", 2);
        manager.loadAds((unitId, failedCount) -> failed.set(failedCount));
        waitFor(() -> failed.get() >= 0);
        // With no inventory, both requested ads fail.
        assertEquals(2, failed.get());
        assertNull(manager.nextCacheAd());
    }

    @Test
    public void adWithNoAdIsRequestedAgain() throws Exception {
        final AtomicInteger failed = new AtomicInteger();
        final AtomicInteger received = new AtomicInteger();
        NativeAd ad = new NativeAd("1-1-7");
        ad.setNativeAdListener(new NativeAdListener() {
            public void onReceiveAd(NativeAd nativeAd) {
                received.incrementAndGet();
            }
            public void onFailed(NativeAd nativeAd, int error) {
                failed.set(error);
            }
            public void onClickAd(NativeAd nativeAd) { }
        });
        ad.loadAd();
        // The first load fails with 201 because no inventory has been set.
        waitFor(() -> failed.get() == 201);
        assertFalse(ad.isReady());
        inventory(17, "{\"result\":3,\"ads\":[]}");
        ad.loadAd();
        waitFor(() -> failed.get() == 2);
        inventory(17, AD);
        serve("/icon.png", png());
        serve("/logo.png", png());
        serve("/img.png", png());
        ad.loadAd();
        // The same NativeAd loads after two failures, so a failed ad can be loaded again.
        waitFor(() -> received.get() == 1);
    }

    @Test
    public void badUnitIdFailsEachAd() {
        final AtomicInteger failed = new AtomicInteger(-1);
        new NativeAdsManager("bad", 2).loadAds((unitId, failedCount) -> failed.set(failedCount));
        // Asserted with no wait: a bad unit id fails every ad of the batch during loadAds.
        assertEquals(2, failed.get());
        failed.set(-1);
        // A non-numeric last part also fails the whole batch.
        new NativeAdsManager("1-1-x", 1).loadAds((unitId, failedCount) -> failed.set(failedCount));
        assertEquals(1, failed.get());
    }

    @Test
    public void secondLoadReportsItsOwnBatchOnce() throws Exception {
        inventory(17, AD);
        serve("/icon.png", png());
        serve("/logo.png", png());
        serve("/img.png", png());
        final AtomicInteger calls = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger(-1);
        NativeAdsManager manager = new NativeAdsManager("1-1-7", 2);
        // The first batch's answer is ignored; only the second listener is counted.
        manager.loadAds((unitId, failedCount) -> { });
        manager.loadAds((unitId, failedCount) -> {
            calls.incrementAndGet();
            failed.set(failedCount);
        });
        waitFor(() -> calls.get() > 0);
        // Waits 1.5 seconds more, so a second call to the listener would be seen.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, calls.get());
        assertEquals(0, failed.get());
        NativeAd first = manager.nextCacheAd();
        assertTrue(first != manager.nextCacheAd());
        // The third call returns the first ad again: the two cached ads are handed out in turn.
        assertTrue(first == manager.nextCacheAd());
    }

    @Test
    public void clicksWithoutClickUrlOrAdAndInstallWithoutPackage() throws Exception {
        // The ad has no click_url, but its click tracker must still be hit.
        inventory(17, AD.replace(",\"click_url\":[\"{server}/landing\"]", ""));
        serve("/icon.png", png());
        serve("/logo.png", png());
        serve("/img.png", png());
        final AtomicInteger failed = new AtomicInteger(-1);
        NativeAdsManager manager = new NativeAdsManager("1-1-7", 1);
        manager.loadAds((unitId, failedCount) -> failed.set(failedCount));
        waitFor(() -> failed.get() >= 0);
        NativeAdView view = new NativeAdView(activity);
        manager.nextCacheAd().registerView(view);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
        waitFor(() -> hit("/impression"));
        view.performClick();
        waitFor(() -> hit("/click"));

        NativeAd notLoaded = new NativeAd("1-1-7");
        NativeAdView other = new NativeAdView(activity);
        // Registering and clicking an ad that never loaded must not throw.
        notLoaded.registerView(other);
        other.performClick();
        // The test passes only if this call, on an ad that never loaded and with a null argument,
        // does not throw.
        new NativeAdController(notLoaded).onNotify(3, null);
    }
}
