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
 * Registered once per application context.
 */
public class InstallReceiver extends BroadcastReceiver {

    private static InstallReceiver receiver = null;
    private static Context registeredContext = null;

    public static void register(Context context) {
        // Registration is skipped only for the same application context. A different context
        // registers a new receiver, and the old one is not unregistered.
        if (receiver != null && registeredContext == context.getApplicationContext()) {
            return;
        }
        registeredContext = context.getApplicationContext();
        receiver = new InstallReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED intents carry a package: URI, so without this data scheme the
        // filter matches nothing.
        filter.addDataScheme("package");
        // From API 33 the exported flag can be passed; the receiver is exported so the system's
        // package broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registeredContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registeredContext.registerReceiver(receiver, filter);
        }
    }

    public static boolean isRegistered() {
        return receiver != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            // For package:com.example.app this yields com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            LogUtil.info("app installed " + packageName);
            AdEventDispatcher.getInstance().dispatch(3, packageName);
        }
    }
}
