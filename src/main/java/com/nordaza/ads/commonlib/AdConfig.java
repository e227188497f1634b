/*
 * Holds SDK-wide settings and app and device details in one lazily created instance whose public
 * fields other classes read and write directly. The private constructor only creates the empty tag
 * set. init must be called with an Activity to store the application context, screen and IMEI
 * info, package name, user agent and secret. setChannelInfo records the channel values separately.
 */
package com.nordaza.ads.commonlib;

import android.app.Activity;
import android.location.Location;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class AdConfig {

    public boolean debugMode = false;
    public boolean locationEnabled = false;
    public String fileProviderAuthorities = null;

    public static String baseUrl = "https://ads.example/rk/bid";

    private static AdConfig instance = null;

    public static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }

        return instance;
    }

    private AdConfig() {
        this.tags = new HashSet<String>();
    }

    public boolean sdkReady = false;
    public final String sdkVersion = "3.2.0";
    public String packageName = null;
    public String channelId = null;
    public String appSecret = null;
    public String subChannel = null;
    /**
     * Time zone and language are captured once when the instance is built, so later changes to the
     * device zone or locale are not seen; the "Z" pattern yields an offset such as +0800.
     */
    public final String timeZone = new SimpleDateFormat("Z").format(new Date());
    public final String language = Locale.getDefault().getLanguage();
    public Location lastLocation;
    public int locationPrecision = -1;
    public boolean initialized;
    public String deviceId;
    public boolean firstLaunch;
    public String userAgent;
    public String mobileNetworkCode;
    public String mobileCountryCode;
    public HashSet<String> tags;
    public boolean videoContentAdaptive = true;

    public void init(Activity activity, String appSecret){
        AppUtils.appContext = activity.getApplicationContext();
        DeviceInfo.initScreenInfo(activity);
        DeviceInfo.initImei(activity);

        // The private constructor allows only the single instance, so getInstance() is this same
        // object and these writes land on it.
        this.getInstance().packageName = activity.getPackageName();
        this.getInstance().userAgent = AppUtils.getUserAgent(activity.getApplicationContext());
        this.appSecret = appSecret;
    }

    public void setChannelInfo(String channelId, String subChannel) {
        this.channelId = channelId;
        this.subChannel = subChannel;
    }
}
