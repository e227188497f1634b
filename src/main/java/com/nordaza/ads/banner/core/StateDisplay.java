/*
 * State in which the ad is shown: command 9 closes it, and command 7, a click, acts on the ad's
 * clickType. Type 1 launches the app named by deepUrl if it is installed; otherwise it installs an
 * already downloaded APK or starts a download, asking first on non-WiFi networks. Type 2 opens the
 * URL. A click report is sent at the end unless dialogCancelled is set or an early return skips
 * it.
 */
package com.nordaza.ads.banner.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.download.DownloadManager;

public class StateDisplay implements AdState {

    private BannerController controller;

    public StateDisplay(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        return "StateDisplay";
    }

    /**
     * Reset to false at the start of each click. It keeps its value between clicks because the
     * state object is reused.
     */
    boolean dialogCancelled = false;
    @Override
    public void handleCommand(final byte command, final Object param) {

        ReportTask reportTask;
        AdBean adBean;
        if(command == 9){
            controller.onClose();

        }else if(command == 7){
            dialogCancelled = false;
            reportTask = new ReportTask(controller.getResponse());
            adBean = controller.getAdInfo();

            // The first URL in report list 6 is both the URL downloaded for clickType 1 and the
            // URL opened for clickType 2.
            final String activeReportUrl = (String) reportTask.getReportUrls(6).get(0);
            LogUtil.info("  debug "+activeReportUrl);

            int action = adBean.clickType;

            if (action == 1) { // 下载
                // deepUrl is used both to check whether the app is installed and as what launchApp
                // starts.
                if (AppUtils.isAppInstalled(AppUtils.appContext,adBean.deepUrl)) {
                    // 直接调起
                    reportTask.reportStart();
                    AppUtils.launchApp(AppUtils.appContext,adBean.deepUrl);
                }
                else {
                    String filePath = controller.getClickFilePath();
                    // A null path means there is no download URL; returning here also skips the
                    // click report at the end.
                    if (filePath == null) {
                        LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }

                    reportTask.reportDownloadAndClick();

                    //下载文件 判断文件是否存在 存在则安装 不存在则下载
                    if (DownloadManager.getInstance().isUrlDownloading(activeReportUrl)) {
                        // A download already in progress for this URL ends the click here, again
                        // without the final click report.
                        LogUtil.info(activeReportUrl + " is downloading.");
                        return;
                    }
                    else {

                        // An existing file at the hash-based path is installed directly instead of
                        // being downloaded again.
                        if(FileUtils.fileExists(filePath)){
                            controller.onClickHandled();

                            controller.installApk(filePath);
                        }else if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                            // On WiFi the download starts at once. On other networks a
                            // non-cancelable dialog asks first, and only its positive button
                            // starts the download and sends the click report.
                            if(NetworkUtils.isWifi(AppUtils.appContext)){
                                controller.onClickAd(activeReportUrl);
                            }else{
                                try {
                                    new AlertDialog.Builder(controller.getContext())
                                            .setCancelable(false)
                                            .setMessage("非WiFi环境下是否需要继续下载")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    controller.onClickAd(activeReportUrl);
                                                    new ReportTask(controller.getResponse()).reportClick();
                                                }
                                            })
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialogCancelled = true;
                                                }
                                            })
                                            .show();
                                    // reported once the dialog is confirmed
                                    dialogCancelled = true;
                                } catch (final Exception e) {
                                    // If showing the dialog throws, the exception is logged here.
                                    // dialogCancelled is then still false, so the final click
                                    // report is sent.
                                    e.printStackTrace();
                                    LogUtil.info(e.toString());
                                }
                            }
                        }else {
                            AppUtils.showToast(AppUtils.appContext,"当前网络异常");
                        }
                        controller.onClickHandled();
                    }
                }
            }else if(action == 2){
                AppUtils.openUrl(AppUtils.appContext,activeReportUrl);
            }
            if(!dialogCancelled){
                new ReportTask(controller.getResponse()).reportClick();
            }

        }
    }
}
