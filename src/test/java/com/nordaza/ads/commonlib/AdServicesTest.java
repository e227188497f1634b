package com.nordaza.ads.commonlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.commonlib.receiver.InstallReceiver;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdServicesTest {

    @Test
    public void initSetsUpTheSdkAndSeesInstalls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdServices.init(activity, "secret");

        AdConfig config = AdConfig.getInstance();
        assertEquals(activity.getApplicationContext(), AppUtils.appContext);
        assertEquals(activity.getPackageName(), config.packageName);
        assertEquals("secret", config.appSecret);
        assertTrue(config.userAgent != null && !config.userAgent.isEmpty());
        // This check assumes a portrait display, where the height is at least the width.
        assertTrue(DeviceInfo.screenWidth > 0 && DeviceInfo.screenHeight >= DeviceInfo.screenWidth);
        assertTrue(InstallReceiver.isRegistered());

        final List<Object> installed = new ArrayList<>();
        AdEventDispatcher.Listener listener = new AdEventDispatcher.Listener() {
            @Override
            public void onEvent(int eventId, Object obj) {
                installed.add(obj);
            }
        };
        // The listener is registered for event id 3. The package-added broadcast must deliver the
        // package name as the event object.
        AdEventDispatcher.getInstance().register(listener, 3);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // Idling the main looper delivers the broadcast before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.game", installed.get(0));
    }

    @Test
    public void initRefusesNullActivityAndEmptySecret() {
        // The static state is reset first, so the nulls asserted below show that both refused
        // calls left it untouched.
        AppUtils.appContext = null;
        AdConfig.getInstance().appSecret = null;
        AdServices.init(null, "secret");
        // An empty secret is refused even when the activity is valid.
        AdServices.init(Robolectric.buildActivity(Activity.class).setup().get(), "");
        assertNull(AppUtils.appContext);
        assertNull(AdConfig.getInstance().appSecret);
    }
}
