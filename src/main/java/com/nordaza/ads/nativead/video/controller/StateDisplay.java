/*
 * Handles events for the state in which an ad is shown but its video is not playing. A click
 * (event 7) goes one of two ways, chosen by the ad's click type. For type 1 it launches the
 * installed app, installs an apk already on disk, or re-dispatches event 28. For type 2 it opens
 * the first report url in BrowserAdActivity. Event 26 moves the machine to playing and resumes the
 * video, and event 28 calls the controller's handleClick and resets its state. Every event is
 * dropped when the machine has no controller.
 */
package com.nordaza.ads.nativead.video.controller;

import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.ReportTask;

import java.util.List;

public class StateDisplay implements AdState {

    private StateMachine machine;
    private boolean active = true;

    public StateDisplay(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public String toString() {
        return "StateDisplay";
    }

    @Override
    public void handleCommand(byte event, Object obj) {
        VideoNativeAdController controller = machine.getController();
        if (controller == null) {
            LogUtil.error("StateDisplay VideoNativeAdController is null.");
            return;
        }
        if (event == 7) {
            LogUtil.debug("StateDisplay click Ad.");
            ReportTask reportTask = new ReportTask(controller.getAdResponse());
            AdBean adBean = controller.getAdBean();
            // The first report url of type 6, or null when the ad has none.
            List<String> urls = reportTask.getReportUrls(6);
            String url = urls == null || urls.isEmpty() ? null : urls.get(0);
            final int clickType = adBean.clickType;
            // Click type 1 treats deepUrl as a package name: it launches the app if installed,
            // otherwise it works from the apk path and the download url.
            if (clickType == 1) {
                boolean exists = AppUtils.isPackageInstalled(AppUtils.appContext, adBean.deepUrl);
                if (exists) {
                    reportTask.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, adBean.deepUrl);
                } else {
                    // A click with no apk path ends here before anything is reported.
                    if (controller.getApkPath() == null) {
                        LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }
                    if (TextUtils.isEmpty(url)) {
                        LogUtil.error("download apk url is empty.");
                        return;
                    }
                    // The report is sent before the downloading check, so each click during a
                    // download reports again.
                    reportTask.reportDownloadAndClick();
                    if (DownloadManager.getInstance().isUrlDownloading(url)) {
                        AppUtils.showToast(AppUtils.appContext, "正在下载中");
                    } else {
                        String apkPath = controller.getApkPath();
                        if (FileUtils.fileExists(apkPath)) {
                            // An apk already on disk is installed directly after the controller
                            // state is reset.
                            controller.resetAdState();
                            controller.installApk(apkPath);
                        } else {
                            if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                                // The machine is still in this state, so this event lands in the
                                // event 28 branch below.
                                machine.sendEvent((byte) 28);
                            } else {
                                AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                            }
                        }
                    }
                }
            } else if (clickType == 2) {
                if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                    Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
                    // The url is handed over in a static field of the activity, set before the
                    // activity starts.
                    BrowserAdActivity.url = url;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.appContext.startActivity(intent);
                } else {
                    AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                }
            }
        } else if (event == 26){
            LogUtil.debug("StateDisplay start play video.");
            machine.toPlaying();
            // The machine switches first, so any event raised while resuming goes to the playing
            // state.
            controller.adView.resumeVideo();
        } else if (event == 29) { // ignored in this state

        } else if (event == 8) { // 安装apk完成。
            // Only logged; the state stays display.
            LogUtil.info("安装成功 " + obj);
        } else if (event == 28) {
            controller.handleClick();
            controller.resetAdState();
        }
    }
}
