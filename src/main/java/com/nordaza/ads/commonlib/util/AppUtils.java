/*
 * Static Android helpers for reading the WebView user agent, checking APK archives, installed
 * packages, storage and keyguard state, opening URLs, launching or installing apps through
 * intents, and converting dp and sp to pixels. State lives only in static fields, and appContext
 * must be assigned before FileUtils builds its storage paths from it. On API 24 and above,
 * installApk gets its content URI through invokeReflectMethod.
 */
package com.nordaza.ads.commonlib.util;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.nordaza.ads.commonlib.AdConfig;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 应用相关方法
 */

public class AppUtils {
    /**
     * A shared counter and mode flag, both starting at 1; their reset methods set them back to 1,
     * not to zero.
     */
    public static int counter = 1;
    public static void resetCounter() {
        counter = 1;
    }
    public static int mode = 1;

    public static void resetMode() {
        mode = 1;
    }
    /**
     * FileUtils' root path getters read this context; while it is null, those getters catch the
     * resulting exception and return an empty string.
     */
    public static Context appContext = null;
    public static String getUserAgent(Context context){
        // From API 19 the default user agent is read statically; older versions build a throwaway
        // WebView only to read its settings.
        if (Build.VERSION.SDK_INT >= 19) {
            return WebSettings.getDefaultUserAgent(context);
        } else {
            return new WebView(context).getSettings().getUserAgentString();
        }
    }

    /**
     * Returns true when PackageManager can read package info from the archive at filePath. Any
     * exception, including one from a null context, yields false instead of propagating.
     */
    public static boolean isApkParsable(Context context, String filePath) {
        try {
            PackageManager packageManager = context.getPackageManager();
            LogUtil.info("APK filePath:"+filePath);
            // A null result means the archive could not be parsed.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (Exception e) {
            LogUtil.info("\u89e3\u6790\u672a\u5b89\u88c5\u7684apk \u51fa\u73b0\u5f02\u5e38: " + e.getMessage());
            return false;
        }
    }

    /**
     * Same check as isApkParsable, but logging goes through Logger instead of LogUtil.
     */
    public static boolean isApkValid(Context context, String filePath) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Logger.info("APK filePath:" + filePath);
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (Exception e) {
            Logger.info("解析未安装的apk 出现异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 显示一个toast方便调试
     */
    public static void showToast(Context context,String message) {
        if (AdConfig.getInstance().debugMode) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 判断包名的应用是否安装在手机上
     * @param context 上下文
     * @param packageName 包名
     * @return 包名不为空且已经安装在手机上时返回true，否则返回false。
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // GET_UNINSTALLED_PACKAGES also matches apps that were removed but kept their data
        // directory, so such packages count as installed.
        if (packageName != null && !"".equals(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName != null && !"".equals(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean openUrl(Context context, String url) {
        LogUtil.info("openurl "+url);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only a missing handler maps to false; other exceptions from parsing the URL or starting
        // the intent reach the caller.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.error("openNativeIntent ActivityNotFoundException");
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();

        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity; then only a log is written and nothing starts.
        Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            System.out.println("APP not found!");
            LogUtil.info("\u6253\u5f00\u5e94\u7528\u5931\u8d25");
        } else {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    public static int dpToPx(Context context, float dpValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to nearest for positive inputs, e.g. 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * dm.density + 0.5f);
    }

    public static int spToPx(Context context, float spValue) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Same rounding, but with scaledDensity, which also includes the user's font scale.
        return (int)(spValue * dm.scaledDensity + 0.5f);
    }

    public static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // The literal equals Environment.MEDIA_MOUNTED, so read-only or removed media return
        // false.
        return storageState.equals("mounted");
    }

    public static void installApk(Context context, String apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(Build.VERSION.SDK_INT >= 24) {
            LogUtil.info("Android 7.0 installApk need FileProvider");
            File file = new File(apkFile);
            if (file == null || context == null) {
                LogUtil.info("installApk file is null: " + apkFile);
                return;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String fileProviderClassName = "android.support.v4.content.FileProvider";
            Class fileProviderClass = null;
            // FileProvider is looked up by its support-library name, so there is no compile-time
            // reference to it; without that class at runtime the install is abandoned.
            try {
                fileProviderClass = Class.forName(fileProviderClassName);
            } catch (ClassNotFoundException e) {
                LogUtil.error("ClassNotFoundException FileProvider");
            }

            if (fileProviderClass == null) {
                LogUtil.error("can't find class "+fileProviderClassName);
                return;
            }

            String fileProviderAuthorities;
            // The authority defaults to the package name plus .fileProvider, e.g.
            // com.example.app.fileProvider, and must match a provider declared in the manifest.
            if (TextUtils.isEmpty(AdConfig.getInstance().fileProviderAuthorities)) {
                fileProviderAuthorities = context.getPackageName() + ".fileProvider";
            } else {
                fileProviderAuthorities = AdConfig.getInstance().fileProviderAuthorities;
            }
            // getUriForFile is static, hence the null target. If it throws, e.g. for a file
            // outside the provider's configured paths, the result is null and the install stops
            // below.
            Uri contentUri = (Uri) invokeReflectMethod(fileProviderClassName,
                    "getUriForFile", null, new Class[]{Context.class, String.class, File.class}
                    , new Object[]{context, fileProviderAuthorities, file});
            if (contentUri == null) {
                LogUtil.info("file location is " + file.toString());
                LogUtil.error("install failed, contentUri is null, please check FileProvider setting.");
                return;
            } else {
                LogUtil.info("contentUri is " + contentUri.toString());
            }
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + apkFile), "application/vnd.android.package-archive");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Finds only methods declared on className itself, not inherited ones, then invokes the method
     * on object, which is null for static methods. Every failure, including an exception thrown by
     * the target, is logged and returned as null, so a null result cannot be told apart from a
     * method that returned null.
     */
    public static Object invokeReflectMethod(String className, String methodName,
                                             Object object, Class<?>[] parameterTypes, Object[] parameterValues) {
        try {
            Class cls = Class.forName(className);
            Method method = cls.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(object, parameterValues);
        } catch (Exception e) {
            LogUtil.error("invokeReflectMethod: " + Log.getStackTraceString(e));
            return null;
        }
    }

    public static boolean isScreenLocked(Context context) {
        if (context == null) {
            LogUtil.error("isScreenLocked context is null");
            return false;
        }
        // inKeyguardRestrictedInputMode is true while the lock screen is shown.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    public static boolean isKeyguardLocked(Context context) {
        // Same check as isScreenLocked, but a null context throws here; "keyguard" is the value of
        // Context.KEYGUARD_SERVICE.
        KeyguardManager manager = (KeyguardManager) context.getSystemService("keyguard");
        return manager.inKeyguardRestrictedInputMode();
    }

}
