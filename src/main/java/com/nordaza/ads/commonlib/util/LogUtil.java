/*
 * Writes info and debug logs only while AdConfig's debugMode is on; error logs are always written,
 * and all three levels use one shared tag.
 */
package com.nordaza.ads.commonlib.util;

import android.util.Log;

import com.nordaza.ads.commonlib.AdConfig;

public class LogUtil {
    public static void info(String content) {
        if (AdConfig.getInstance().debugMode) {
            Log.i("NordazaSdk", content);
        }
    }

    public static void debug(String content) {
        if (AdConfig.getInstance().debugMode) {
            Log.d("NordazaSdk", content);
        }
    }

    public static void error(String content) {
        Log.e("NordazaSdk", content);
    }
}
