/*
 * Events 22 and 29 return to the display state, and 29 also pauses the video. A click (event 7)
 * follows the same click-type rules as the display state: open the app, install an apk on disk,
 * re-dispatch event 28, or open the browser page. Event 28 calls the controller's handleClick and
 * resets its state.
 */
package com.nordaza.ads.nativead.video.controller;

import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.ReportTask;

import java.util.List;

/**
 * 视频播放页面state处理逻辑
 */
public class StatePlaying extends BaseState {

    private final StateMachine machine;
    private boolean active = true;
    public StatePlaying(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleCommand(byte event, Object obj) {
        VideoNativeAdController controller = machine.getController();
        if (controller == null) {
            LogUtil.error("StatePlaying VideoController is null.");
            return;
        }

        // Unlike event 29, this changes state without pausing the video.
        if (event == 22) {
            machine.toDisplay();
        } else if (event == 26) {
            // keep playing
        } else if (event == 29) {
            machine.toDisplay();
            // From here the display state gets further events; it ignores 29 and resumes on 26.
            controller.adView.pauseVideo();
        } else if (event == 28) {
            controller.handleClick();
            controller.resetAdState();
        } else if (event == 8) {
            LogUtil.info("安装成功 " + obj);
        } else if (event == 7) {
            ReportTask reportTask = new ReportTask(controller.getAdResponse());
            AdBean adBean = controller.getAdBean();
            // 广告点击后跳转类型：1 则下载或打开应用，2 则打开浏览器页面。
            List<String> urls = reportTask.getReportUrls(6);
            // The first report url of type 6, or null when there is none; it serves as both the
            // apk download url and the browser url.
            String url = urls == null || urls.isEmpty() ? null : urls.get(0);

            final int clickType = adBean.clickType;
            if (clickType == 1) {
                boolean exists = AppUtils.isPackageInstalled(AppUtils.appContext, adBean.deepUrl);
                if (exists) {
                    reportTask.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, adBean.deepUrl);
                } else {
                    // Without an apk path the click ends here, with nothing reported.
                    if (controller.getApkPath() == null) {
                        LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }
                    if (TextUtils.isEmpty(url)) {
                        LogUtil.error("download apk url is empty.");
                        return;
                    }
                    // Reported before the downloading check, so repeated clicks during a download
                    // each report.
                    reportTask.reportDownloadAndClick();
                    if (DownloadManager.getInstance().isUrlDownloading(url)) {
                        AppUtils.showToast(AppUtils.appContext, "正在下载中");
                    } else {
                        String apkPath = controller.getApkPath();
                        // An apk already on disk is installed instead of being downloaded again.
                        if (FileUtils.fileExists(apkPath)) {
                            controller.resetAdState();
                            controller.installApk(apkPath);
                        } else {
                            if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                                // The machine is still in this state, so this lands in the event
                                // 28 branch above.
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
                    // The page url is handed over in a static field set before the activity
                    // starts.
                    BrowserAdActivity.url = url;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.appContext.startActivity(intent);
                } else {
                    AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                }
            }
        }
    }

    @Override
    public String toString() {
        return "StatePlaying";
    }
}
