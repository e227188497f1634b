package com.nordaza.ads.commonlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * Sees apps being installed and dispatches AdEventDispatcher event 3 with the package name.
 * Registered once per process on the application context.
 */
public class InstallReceiver extends BroadcastReceiver {

    private static InstallReceiver receiver = null;

    public static void register(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new InstallReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    public static boolean isRegistered() {
        return receiver != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            String packageName = intent.getData().getSchemeSpecificPart();
            LogUtil.info("app installed " + packageName);
            AdEventDispatcher.getInstance().dispatch(3, packageName);
        }
    }
}
