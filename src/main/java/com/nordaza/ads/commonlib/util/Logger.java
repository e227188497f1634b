/*
 * Sends info messages to logcat only when the AdConfig singleton's debugMode is true; errors are
 * always logged.
 */
package com.nordaza.ads.commonlib.util;

import android.util.Log;

import com.nordaza.ads.commonlib.AdConfig;

public class Logger {

    public static void info(String msg) {
        if (AdConfig.getInstance().debugMode) {
            Log.i("NordazaSdk", msg);
        }
    }

    public static void error(String msg) {
        Log.e("NordazaSdk", msg);
    }
}
