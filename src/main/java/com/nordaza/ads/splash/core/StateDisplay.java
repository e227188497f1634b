/*
 * Handles commands while the splash ad is on screen. Command 9 closes the ad, and command 7
 * carries out the ad's click action. For click type 1 it launches the app named by the deep URL
 * when that app is installed. Otherwise it installs an APK already on disk or starts the download,
 * asking first when not on Wi-Fi. Click type 2 opens the click URL in BrowserAdActivity. Each path
 * sends its own reports through a ReportTask built from the controller's ad response.
 */
package com.nordaza.ads.splash.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.commonlib.ad.AdState;

public class StateDisplay implements AdState {
    private SplashController stateContext = null;

    public StateDisplay(SplashController context) {
        stateContext = context;
    }

    /**
     * Set when the non-Wi-Fi dialog is shown, so the report at the end of command 7 is skipped;
     * the dialog's confirm button sends that report instead. The field keeps its value across
     * calls, but each command 7 clears it first.
     */
    boolean thirdClickReportDeferred = false;

    @Override
    public String toString() {
        return "StateDisplay";
    }

    @Override
    public void handleCommand(byte command, Object object) {
        if (command == 9) {
            stateContext.closeAd();
        } else if (command == 7) {
            thirdClickReportDeferred = false;
            ReportTask reportTask = new ReportTask(stateContext.getAdResponse());
            AdBean adBean = stateContext.getAdData();
            // The first URL the report task returns for kind 6 serves as both the download URL and
            // the browser URL. It is final because the dialog's listener captures it.
            final String clickUrl = (String) reportTask.getReportUrls(6).get(0);
            Logger.info("  debug " + clickUrl);
            if (adBean.clickType == 1) {
                // deepUrl is checked as an installed package. If it is present, the start report
                // is sent and the app is launched, and no download or showDisplay follows.
                if (AppUtils.isAppInstalled(AppUtils.appContext, adBean.deepUrl)) {
                    reportTask.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, adBean.deepUrl);
                } else {
                    final String targetPath = stateContext.getApkPath();
                    // Both early returns here end command 7 before showDisplay and before the
                    // third-click report at the end.
                    if (targetPath == null) {
                        Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }

                    // A click while the same URL is already downloading is ignored, so no second
                    // download starts.
                    if (DownloadManager.getInstance().isUrlDownloading(clickUrl)) {
                        Logger.info(clickUrl + " is downloading");
                        return;
                    }
                    String path = stateContext.getApkPath();
                    // An APK already on disk is installed directly and reported as an empty click,
                    // with no network check.
                    if (FileUtils.exists(path)) {
                        stateContext.installApk(path);
                        reportTask.reportEmptyClick();
                    } else {
                        if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                            // On Wi-Fi the download starts at once and the state is not changed
                            // here. Only the dialog's confirm path moves the controller to
                            // downloadingState.
                            if (NetworkUtils.isWifi(AppUtils.appContext)) {
                                stateContext.onClickAd(clickUrl);
                                reportTask.reportDownloadAndClick();
                            } else {
                                // Building or showing the dialog can throw, for example with a
                                // context that cannot host a window. The exception is logged and
                                // the flag assignment after show() is never reached, so the final
                                // third-click report still fires.
                                try {
                                    new AlertDialog.Builder(stateContext.getContext())
                                            .setCancelable(false)
                                            .setMessage("非WiFi环境下是否需要继续下载")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    stateContext.onClickAd(clickUrl);
                                                    // Confirming starts the download, moves the
                                                    // controller to downloadingState, and sends the
                                                    // download-and-click and third-click reports that
                                                    // were held back.
                                                    stateContext.setState(stateContext.downloadingState);
                                                    reportTask.reportDownloadAndClick();
                                                    new ReportTask(stateContext.getAdResponse()).reportThirdClick();
                                                }
                                            })
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Cancelling keeps the report deferred, so a
                                                    // declined download sends no third-click report.
                                                    thirdClickReportDeferred = true;
                                                }
                                            })
                                            .show();
                                    // reported once the dialog is confirmed
                                    thirdClickReportDeferred = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.info(e.toString());
                                }
                            }
                        } else {
                            AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                        }
                    }
                    // Runs after every branch of the not-installed path that does not return
                    // early, including while the dialog is still open, because show() does not
                    // wait for an answer.
                    stateContext.showDisplay();
                }
            } else if (adBean.clickType == 2){
                if(NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                    Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
                    // This flag lets startActivity work from a context that is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The URL and the close listener are handed to the browser activity through
                    // its static fields before it starts.
                    BrowserAdActivity.url = clickUrl;
                    BrowserAdActivity.closeListener = stateContext.getCloseListener();
                    AppUtils.appContext.startActivity(intent);
                } else {
                    AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                }
            }
            // Any other click type does nothing but reach this report. It runs on every path that
            // neither returned early nor showed the dialog.
            if(!thirdClickReportDeferred){
                new ReportTask(stateContext.getAdResponse()).reportThirdClick();
            }
        }
    }
}
