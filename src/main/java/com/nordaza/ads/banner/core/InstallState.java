/*
 * Handles commands for a banner whose APK is waiting to be installed, and passes every action to
 * the BannerController it was given. Command 9 closes the banner, and 8 (install finished) puts
 * the controller back in its display state. Command 7 (a repeat click) reports the click, then
 * installs a file already on disk, starts the download again, or only logs while that URL is still
 * downloading.
 */
package com.nordaza.ads.banner.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.download.DownloadManager;

public class InstallState implements AdState {

	private BannerController context = null;

	public InstallState(BannerController context) {
		this.context = context;
	}

	@Override
	public void handleCommand(byte type, Object obj) {
		if (type == 9) {
			context.onClose();
		} else if (type == 8) {
			// 用户安装apk完毕
			String packageName = (String) obj;
			LogUtil.info("install done " + packageName);
			context.setState(context.displayState);

		} else if (type == 7) {
			// 用户重新点击banner
			String apkPath = context.getClickFilePath();
			// Without a local path there is nothing to check or install, so the click is dropped
			// before it is reported.
			if (apkPath == null) {
				LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
				return;
			}

			// 上报
			new ReportTask(context.getResponse()).reportDownloadAndClick();
			String downloadUrl = context.getClickUrl();
			// While this URL is already downloading, the click is only logged, so no second
			// download of the same file starts.
			if (!DownloadManager.getInstance().isUrlDownloading(downloadUrl)) {
				if (FileUtils.fileExists(apkPath)) {
					context.resetToIdle();
					context.installApk(apkPath);
				} else {
					// With no network no download starts, but the state is still reset below.
					if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
						context.onClickAd(downloadUrl);
					}

					//安装过程中只要点击都重置Idle状态，用户重新点击banner时，可重新下载
					context.resetToIdle();
				}
			} else {
				LogUtil.info(downloadUrl + " is downloading.");
			}
		}
	}

	@Override
	public String toString() {
		return "StateInstall";
	}
}
