/*
 * Handles commands once an APK download for the ad has been started: close ends the ad, and a
 * click reports the download and click again. It then installs the saved file if present, or
 * restarts the download when a network is available. The download URL and save path both come from
 * the controller, which maps the first download URL to a fixed file name.
 */
package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.request.ReportTask;

public class DownloadingState implements AdState {

    private InterstitialController controller = null;


    public DownloadingState(InterstitialController c) {
        controller = c;
    }

    @Override
    public String toString() {
        return "StateDownloading";
    }

    @Override
    public void handleCommand(byte commandType, Object obj) {
        switch (commandType) {
            case 9: // close clicked
                controller.finishAd();
                break;
            case 7: { // ad clicked
                String path = controller.getApkSavePath();
                if (path == null) {
                    LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
                    return;
                }
                /**
                 * 首先需要上报
                 */
                ReportTask reportTask = new ReportTask(controller.getAdResponse());
                reportTask.reportDownloadAndClick();

                // This uses the first download URL, not the report URL the display state uses, and
                // it is the key for the in-progress check.
                String clickUrl = controller.getClickUrl();
                if (DownloadManager.getInstance().isUrlDownloading(clickUrl)) {
                    LogUtil.info(clickUrl + " is downloading.");
                    return;
                }

                if (FileUtils.fileExists(path)) {
                    controller.clearPending();
                    controller.installApk(path);
                    controller.setState(controller.installState);
                    return;
                } else {
                    // Unlike the display state, no Wi-Fi prompt is shown; without a network
                    // nothing starts and the state does not change.
                    if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                        controller.handleClick(clickUrl);
                        controller.setState(controller.downloadingState);
                    }
                }
                controller.clearPending();
                break;
            }
            default: {
            }
        }
    }

}
