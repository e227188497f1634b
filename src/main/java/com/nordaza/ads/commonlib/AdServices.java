/*
 * Static entry points that applications use to set up and tune the SDK. init fills AdConfig,
 * registers the install receiver and clears dispatcher listeners, but only when the activity is
 * non-null, the secret is non-empty and the device runs API 14 or later. The setters write
 * straight into the shared AdConfig instance, and releaseAllAdResource clears the cached video
 * files.
 */
package com.nordaza.ads.commonlib;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.ad.AdEventDispatcher;
import com.nordaza.ads.commonlib.receiver.InstallReceiver;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * SDK 广告基础服务类
 */
public class AdServices {

    /**
     * 构造方法私有化，防止外部生成实例;
     */
    private AdServices() {
    }

    /**
     * 初始化SDK
     *
     * @param activity  activity的实例
     * @param appSecret app secret
     */
    public static void init(Activity activity, String appSecret) {
        if (activity == null) {
            LogUtil.error("AdService init activity is null!");
            return;
        }

        // TextUtils.isEmpty rejects both null and an empty string.
        if (TextUtils.isEmpty(appSecret)) {
            LogUtil.error("AdService inti appSecret is null!");
            return;
        }

        //仅支持Android4.0及以上的版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            LogUtil.error("暂时不支持 Android 4.0 以下机型 !");
            return;
        }

        // Order matters: AdConfig.init sets AppUtils.appContext, which the receiver registration
        // on the next line reads.
        AdConfig.getInstance().init(activity, appSecret);
        InstallReceiver.register(AppUtils.appContext);
        // Calling init again drops every listener registered with the dispatcher so far.
        AdEventDispatcher.getInstance().reset();
    }

    /**
     * 开启或关闭debug模式
     *
     * @param isDebug true为开启debug模式，false为关闭，默认为false
     */
    public static void setIsDebugModel(boolean isDebug) {
        AdConfig.getInstance().debugMode = isDebug;
    }

    /**
     * 开启或关闭定位服务
     *
     * @param isLocationEnabled true为开启，false为关闭, 默认为false
     */
    public static void setLocationEnabled(boolean isLocationEnabled) {
        AdConfig.getInstance().locationEnabled = isLocationEnabled;
    }

    /**
     * 设置 FileProvider 的 authorities
     *
     * @param authorities FileProvider 的 authorities
     */
    public static void setFileProviderAuthorities(String authorities) {
        // An empty or null value is logged and ignored, so the earlier authority is kept.
        if (TextUtils.isEmpty(authorities)) {
            LogUtil.error("setFileProviderAuthorities is null.");
            return;
        }

        AdConfig.getInstance().fileProviderAuthorities = authorities;
    }

    /**
     * 释放所有的广告资源
     */
    public static void releaseAllAdResource() {
        FileUtils.clearVideoCache();
    }
}
