/*
 * Holds device identity and screen size in static fields for other code to read. The Build values
 * are set when the class loads, but screenWidth, screenHeight, androidId and imei keep their
 * defaults until initScreenInfo and initImei are called with an Activity.
 */
package com.nordaza.ads.commonlib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class DeviceInfo {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static String imei = "";
    public static String androidId;
    public static final String manufacturer;
    public static final String model;
    public static final String brand;

    public static boolean isTablet(Context context) {
        // 15 is the screen-layout size mask; sizes 3 (large) and 4 (xlarge) count as a tablet.
        return (context.getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    @SuppressLint({"HardwareIds"})
    public static void initScreenInfo(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width always gets the shorter side, so 1920x1080 in landscape stores width 1080 and
        // height 1920.
        if(dm.widthPixels > dm.heightPixels) {
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        } else {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
    }

    @SuppressLint({"HardwareIds"})
    public static void initImei(Activity activity) {
        if(Build.VERSION.SDK_INT >= 23) {
            int permissionResult = activity.checkSelfPermission("android.permission.READ_PHONE_STATE");
            // 0 means granted; without the permission imei is left empty and getDeviceId is never
            // called.
            if(permissionResult != 0) {
                imei = "";
                return;
            }
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService("phone");
            imei = telephonyManager.getDeviceId();
            return;
        } catch (Exception e) {
            Logger.info("getIMEI: " + e.toString());
            imei = "";
            return;
        }
    }

    static {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        brand = Build.BRAND;
    }
}
