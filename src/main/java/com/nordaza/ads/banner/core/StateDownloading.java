/*
 * State used while an APK download may be running. Command 9 closes the ad. Command 7 repeats the
 * click without changing state: it reports the click, then installs the file if present, or starts
 * a download when the network is up and nothing is downloading from the first download URL.
 */
package com.nordaza.ads.banner.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.download.DownloadManager;

public class StateDownloading implements AdState {

    private BannerController controller;

    public StateDownloading(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        return "StateDownloading";
    }

    @Override
    public void handleCommand(final byte command, final Object param) {
        if (command == 9) {
            controller.onClose();
        } else if (command == 7) {

            if (controller.getClickFilePath() == null) {
                LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
                return;
            }

            new ReportTask(controller.getResponse()).reportDownloadAndClick();
            String url = controller.getClickUrl();

            // Unlike StateDisplay, both the downloading check and the download use getClickUrl,
            // the first download URL, rather than a report URL.
            if (DownloadManager.getInstance().isUrlDownloading(url)) {
                LogUtil.info(url + " is downloading.");
                // 如果下载中 则继续保持该状态 原来就是这个状态 无需改变
            } else {

                String filePath = controller.getClickFilePath();
                if (FileUtils.fileExists(filePath)) {
                    controller.onClickHandled();

                    controller.installApk(filePath);
                } else {
                    // Without a network nothing is started and no message is shown.
                    if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                        controller.onClickAd(url);
                    }
                    controller.onClickHandled();
                }

            }
        }
    }
}
