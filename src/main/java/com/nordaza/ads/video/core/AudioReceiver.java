package com.nordaza.ads.video.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.nordaza.ads.commonlib.ad.AdEventDispatcher;

/**
 * Receives volume and headset changes and hands them to the video ad as dispatcher event 4, the
 * same event the volume keys of VideoActivity send.
 */
public class AudioReceiver extends BroadcastReceiver {

    /**
     * Set by register and not cleared anywhere in this class. Callers can check it before
     * registering a second time.
     */
    private static boolean registered = false;

    public static boolean isRegistered() {
        return registered;
    }

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        // The RECEIVER_EXPORTED constant exists only from API 33, so older levels use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            // Registered on the application context, so the receiver is not tied to the activity
            // that called register.
            context.getApplicationContext().registerReceiver(new AudioReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(new AudioReceiver(), filter);
        }
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected: every volume or headset change sends the same event with a
        // null argument.
        AdEventDispatcher.getInstance().dispatch(4, null);
    }
}
