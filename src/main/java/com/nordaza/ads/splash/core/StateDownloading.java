/*
 * Handles commands once a download has been started from the splash ad. Command 9 closes the ad,
 * and command 7 either installs the finished APK or restarts the download, then shows the display
 * again.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.commonlib.ad.AdState;

public class StateDownloading implements AdState {
    private SplashController stateContext = null;

    public StateDownloading(SplashController context) {
        stateContext = context;
    }

    @Override
    public String toString() {
        return "StateDownloading";
    }

    @Override
    public void handleCommand(byte command, Object object) {
        if (command == 9) {
            stateContext.closeAd();
        } else if (command == 7) {
            String targetPath = stateContext.getApkPath();
            if (targetPath == null) {
                Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
                return;
            }
            String path = stateContext.getApkPath();
            // A downloaded file takes priority over any running download, and the install branch
            // skips showDisplay.
            if (FileUtils.exists(path)) {
                stateContext.installApk(path);
            } else {
                String ref = stateContext.getClickUrl();
                // A repeated click on a URL that is still downloading returns before showDisplay.
                // Without a network nothing starts, but the display is still shown.
                if (DownloadManager.getInstance().isUrlDownloading(ref)) {
                    Logger.info(ref + " is downloading.");
                    return;
                } else {
                    if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
                        stateContext.onClickAd(ref);
                    }
                }
                stateContext.showDisplay();
            }
        }
    }
}
