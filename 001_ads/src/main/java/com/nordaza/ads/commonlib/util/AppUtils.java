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
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.nordaza.ads.commonlib.SdkConfig;

import java.io.File;
import java.lang.reflect.Method;

public class AppUtils {

    public static Context appContext = null;
    /**
     * Value 1 is the state resetMode restores.
     */
    public static int mode = 1;

    public static void resetMode() {
        mode = 1;
    }

    public static String getUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            return WebSettings.getDefaultUserAgent(context);
        } else {
            // Before API 19 a WebView must be created to read the agent string, which needs a
            // thread with a Looper.
            WebSettings settings = new WebView(context).getSettings();
            return settings.getUserAgentString();
        }
    }

    public static boolean isApkValid(Context context, String filePath) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Logger.info("APK filePath:" + filePath);
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, 1);
            return packageInfo != null;
        } catch (Exception e) {
            Logger.info("解析未安装的apk 出现异常: " + e.getMessage());
            return false;
        }
    }

    public static void showToast(Context context, String msg) {
        if (SdkConfig.getInstance().debugMode) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName != null && !"".equals(packageName)) {
            try {
                // 8192 is GET_UNINSTALLED_PACKAGES.
                context.getPackageManager().getApplicationInfo(packageName, 8192);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean openUrl(Context context, String url) {
        Logger.info("openurl " + url);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed when context is not an Activity.
        intent.setFlags(268435456);

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error("openNativeIntent ActivityNotFoundException");
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            System.out.println("APP not found!");
            Logger.info("打开应用失败");
        } else {
            launchIntent.setFlags(268435456);
            context.startActivity(launchIntent);
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to nearest for positive values; e.g. 10dp at density 1.5 gives 15.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals("mounted");
    }

    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= 24) {
            Logger.info("Android 7.0 installApk need FileProvider");
            File apkFile = new File(filePath);
            // apkFile is never null here, so only the context is really checked.
            if (apkFile != null && context != null) {
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION so the installer can read the content
                // URI.
                intent.addFlags(1);
                Class providerClass = null;

                try {
                    // FileProvider is looked up by reflection so the library does not need the
                    // support library at compile time.
                    providerClass = Class.forName("android.support.v4.content.FileProvider");
                } catch (ClassNotFoundException e) {
                    Logger.error("ClassNotFoundException FileProvider");
                }

                if (providerClass == null) {
                    Logger.error("can\'t find class android.support.v4.content.FileProvider");
                    return;
                }

                String authority = "";
                if (TextUtils.isEmpty(SdkConfig.getInstance().fileProviderAuthorities)) {
                    // Falls back to package name plus ".fileProvider"; the host manifest must
                    // declare a matching provider.
                    authority = context.getPackageName() + ".fileProvider";
                } else {
                    authority = SdkConfig.getInstance().fileProviderAuthorities;
                }

                // Reflection failures are logged inside invokeReflectMethod and come back as null.
                contentUri = (Uri) invokeReflectMethod("android.support.v4.content.FileProvider", "getUriForFile", null, new Class[]{Context.class, String.class, File.class}, new Object[]{context, authority, apkFile});
                if (contentUri == null) {
                    Logger.info("file location is " + apkFile.toString());
                    Logger.error("install failed, contentUri is null, please check FileProvider setting.");
                    return;
                }

                Logger.info("contentUri is " + contentUri.toString());
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                Logger.info("installApk file is null: " + filePath);
                return;
            }
        } else {
            // Before API 24 a raw file URI is still accepted.
            contentUri = Uri.parse("file://" + filePath);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }

        intent.addFlags(268435456);
        context.startActivity(intent);
    }

    /**
     * Static methods take a null target. Any failure, including one thrown by the target, is
     * logged and returns null, which cannot be told apart from a real null result.
     */
    public static Object invokeReflectMethod(String targetClassName, String targetMethodName, Object targetObject, Class<?>[] targetMethodParamTypes, Object[] targetMethodInvokeParams) {
        Object returnValue = null;

        try {
            Class targetClass = Class.forName(targetClassName);
            Method method = targetClass.getDeclaredMethod(targetMethodName, targetMethodParamTypes);
            method.setAccessible(true);
            returnValue = method.invoke(targetObject, targetMethodInvokeParams);
        } catch (Exception e) {
            Logger.error("invokeReflectMethod: " + Log.getStackTraceString(e));
        }

        return returnValue;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService("keyguard");
        return manager.inKeyguardRestrictedInputMode();
    }


}
