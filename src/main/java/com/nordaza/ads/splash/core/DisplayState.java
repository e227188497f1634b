/*
 * Handles commands while the splash is on screen. Command 9, which the controller sends on skip
 * and at countdown end, closes the ad. Command 7, sent on image click, runs the click action
 * chosen by the ad's clickType: 1 launches an installed app or installs or downloads its APK, and
 * 2 opens the first report URL in BrowserAdActivity. A third-click report is sent at the end
 * unless the cancelled flag says the dialog path reports it itself.
 */
package com.nordaza.ads.splash.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.ReportTask;

/**
 * 广告展示状态
 */
public class DisplayState implements AdState {
    private SplashController controller = null;

    public DisplayState(SplashController context) {
        this.controller = context;
    }

    /**
     * Reset on each click and checked once at its end to decide the shared third-click report.
     */
    boolean cancelled = false;

    @Override
    public String toString() {
        return "StateDisplay";
    }

    @Override
    public void handleCommand(byte command, Object params) {
        if (command == 9) {
            controller.closeAd();
        } else if (command == 7) {
            cancelled = false;
            ReportTask reportTask = new ReportTask(controller.getAdResponse());
            AdBean data = controller.getAdData();
            // The first URL of report group 6 serves as both the APK download URL and the browser
            // URL.
            final String urlStr = (String) reportTask
                    .getReportUrls(6).get(0);
            LogUtil.info("  debug "
                    + urlStr);
            if (data.clickType == 1) {
                // deepUrl is used as the package name. If that app is installed, it is launched
                // and a start is reported instead of downloading.
                if (AppUtils.isPackageInstalled(AppUtils.appContext,
                        data.deepUrl)) {
                    reportTask.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, data.deepUrl);
                } else {
                    // Without a computable APK path the click stops here, before any report,
                    // including the third-click one at the end.
                    if (controller.getApkPath() == null) {
                        LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }
                    reportTask.reportDownloadAndClick();
                    // A download already running for this URL ends the click after the
                    // download-and-click report, so repeated taps do not start a second download
                    // and skip the third-click report.
                    if (DownloadManager.getInstance().isUrlDownloading(
                            urlStr)) {
                        LogUtil.info(urlStr + " is downloading");
                        return;
                    }

                    String pathStr = controller.getApkPath();

                    // An APK already on disk is installed directly, with no network check.
                    if (FileUtils.fileExists(pathStr)) {
                        controller.showDisplay();
                        controller.installApk(pathStr);
                    } else {
                        if (NetworkUtils
                                .isNetworkAvailable(AppUtils.appContext)) {
                            // On WiFi the download starts at once. On mobile data a non-cancelable
                            // dialog asks first, and only its positive button starts the download,
                            // moves to confirmedDownloadState and reports the third click.
                            if (NetworkUtils
                                    .isWifi(AppUtils.appContext)) {
                                controller.onClickAd(urlStr);
                            } else {
                                try {
                                    new AlertDialog.Builder(controller.getContext())
                                            .setCancelable(false)
                                            .setMessage("非WiFi环境下是否需要继续下载")
                                            .setPositiveButton(
                                                    "确定",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            controller
                                                                    .onClickAd(urlStr);
                                                            controller.setState(controller.confirmedDownloadState);
                                                            new ReportTask(controller.getAdResponse()).reportThirdClick();
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    "取消",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            cancelled = true;
                                                        }
                                                    }).show();
                                    // reported once the dialog is confirmed
                                    cancelled = true;

                                } catch (Exception e) {
                                    // If building or showing the dialog throws, cancelled stays
                                    // false, so the third-click report at the end still goes out.
                                    e.printStackTrace();
                                    LogUtil.info(e.toString());
                                }
                            }
                        } else {
                            AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                        }
                    }
                    // Every path through the not-installed branch that gets here returns to
                    // displayState, including the no-network toast.
                    controller.showDisplay();
                }
            } else if (data.clickType == 2) {
                if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                    Intent intent = new Intent(AppUtils.appContext,
                            BrowserAdActivity.class);
                    // BrowserAdActivity reads its URL and close listener from static fields, so
                    // both are set before startActivity. The listener is the controller, whose
                    // onClose closes the splash and reports the end.
                    BrowserAdActivity.url = urlStr;
                    BrowserAdActivity.closeListener = controller.getCloseListener();
                    // Needed because the activity is started from the application context rather
                    // than from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.appContext
                            .startActivity(intent);
                } else {
                    AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                }
            }

            if (!cancelled) {
                new ReportTask(controller.getAdResponse()).reportThirdClick();
            }
        }
    }
}
