package com.nordaza.ads.commonlib.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.testing.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserAdActivityTest extends ServerTest {

    private int closed;

    @Test
    public void clickUrlOpensInTheWebViewAndClosingCallsTheAdBack() {
        String clickUrl = server.getUrl() + "/landing.html";
        // url and closeListener are static, so they are set before the launch and still apply to
        // the second launch below.
        BrowserAdActivity.url = clickUrl;
        BrowserAdActivity.closeListener = () -> closed++;
        AppUtils.appContext.startActivity(new Intent(AppUtils.appContext, BrowserAdActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Robolectric records the start request instead of launching, so the test builds the
        // activity from that intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The intent must resolve, which means the activity is declared in the manifest.
        assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
        BrowserAdActivity browser = Robolectric.buildActivity(BrowserAdActivity.class, started).setup().get();

        ViewGroup root = browser.findViewById(android.R.id.content);
        ViewGroup page = (ViewGroup) root.getChildAt(0);
        ViewGroup toolbar = (ViewGroup) page.getChildAt(0);
        assertEquals(clickUrl, shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
        assertNotNull(((BitmapDrawable) ((ImageView) toolbar.getChildAt(0)).getDrawable()).getBitmap());
        ImageView close = (ImageView) toolbar.getChildAt(1);
        assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());

        close.performClick();
        assertEquals(1, closed);
        assertTrue(browser.isFinishing());

        // A fresh launch checks that the back key also calls the close listener, bringing the
        // count to 2.
        browser = Robolectric.buildActivity(BrowserAdActivity.class, started).setup().get();
        browser.onBackPressed();
        assertEquals(2, closed);
        assertTrue(browser.isFinishing());
    }
}
