/*
 * Drives the splash ad's reaction to commands once its APK has been downloaded. Destroy closes the
 * ad, and install-done moves the controller to its displayState. Click reports and then checks the
 * download before the file. A running download is only logged, an existing file is installed, and
 * a missing file restarts the download from the click URL. Because the download check comes first,
 * an existing file is not installed while its URL is still downloading.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.download.DownloadManager;

/*
 * 应用程序已经下载完毕
 */
public class InstallState implements AdState {

	/**
	 * 上下文
	 */
	private SplashController context = null;

	public InstallState(SplashController controller) {
		context = controller;
	}

	@Override
	public void handleCommand(byte command, Object data) {
		// 9: 销毁，8: 安装完成，7: 点击广告
		if (command == 9) {
			context.closeAd();
		} else if (command == 8) {
			// The cast expects data to be a String for command 8; any other type throws
			// ClassCastException, while null passes and logs as "null".
			String packageName = (String) data;
			LogUtil.info("install done " + packageName);
			context.setState(context.displayState);
		} else if (command == 7) {
			// 判断文件是否下载完成，若已经完成，则直接安装，继续判断
			String apkFilePath = context.getApkPath();
			if (apkFilePath == null) {
				LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
				return;
			}

			// 点击后上报
			ReportTask reportTask = new ReportTask(context.getAdResponse());
			reportTask.reportDownloadAndClick();
			
			String clickUrl = context.getClickUrl();
			DownloadManager downloadManager = DownloadManager.getInstance();
			if (downloadManager.isUrlDownloading(clickUrl)) {
				// This branch only logs, so unlike the other two it does not call showDisplay.
				LogUtil.info(clickUrl + " is downloading");
			} else {
				if (FileUtils.fileExists(apkFilePath)) {
					context.showDisplay();
					context.installApk(apkFilePath);
				} else {
					if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
						context.onClickAd(clickUrl);
					}
					context.showDisplay();
				}
			}
		}
	}

	@Override
	public String toString() {
		return "StateInstall";
	}
}
