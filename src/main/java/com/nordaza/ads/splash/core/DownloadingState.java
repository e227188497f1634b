/*
 * Drives the splash ad's reaction to commands while its APK is downloading. A destroy command
 * closes the ad. A click command first reports the click. It then installs the APK if the file at
 * the controller's path exists. Otherwise it starts a download of the click URL when none is
 * running and the network is up. Every step goes through the SplashController given to the
 * constructor.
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
 * 应用程序正在后台下载
 */
public class DownloadingState implements AdState {

	/**
	 * 上下文
	 */
	private SplashController context = null;

	public DownloadingState(SplashController controller) {
		context = controller;
	}

	@Override
	public String toString() {
		return "StateDownloading";
	}
	
	@Override
	public void handleCommand(byte command, Object data) {
		// 9: 销毁，7: 点击广告
		if (command == 9) {
			context.closeAd();
		} else if (command == 7) {
			// 判断文件是否下载完成，若已经完成，则直接安装
			if (context.getApkPath() == null) {
				LogUtil.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
				return;
			}
			
			// 点击后上报
			ReportTask reportTask = new ReportTask(context.getAdResponse());
			// Reporting comes before the file check, so every click that has a path is reported,
			// including one that is later ignored because its URL is already downloading.
			reportTask.reportDownloadAndClick();
			
			String apkFilePath = context.getApkPath();
			if (FileUtils.fileExists(apkFilePath)) {
				context.showDisplay();
				context.installApk(apkFilePath);
			} else {
				String clickUrl = context.getClickUrl();
				DownloadManager downloadManager = DownloadManager.getInstance();
				if (downloadManager.isUrlDownloading(clickUrl)) {
					LogUtil.info(clickUrl + " is downloading.");
					// Returning here skips showDisplay below, so the display is left untouched
					// while a download of the same URL is in progress.
					return;
				} else {
					// With no network nothing is started, but showDisplay still runs.
					if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
						context.onClickAd(clickUrl);
					}
				}
				context.showDisplay();
			}
		}
	}
}
