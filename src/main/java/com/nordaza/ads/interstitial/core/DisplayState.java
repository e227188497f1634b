/*
 * Handles commands while the interstitial is shown: close ends the ad, and an ad click, by the
 * ad's click type, launches an installed app, installs a saved APK, starts its download, or opens
 * a web page. It reads the controller's ad data and response. It switches the controller to the
 * install state when a saved file is found, or to the downloading state when a download starts.
 * Each click ends with a third-party click report unless an early return or the mobile-data dialog
 * holds it back.
 */
package com.nordaza.ads.interstitial.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.ReportTask;

public class DisplayState implements AdState {
	private InterstitialController controller = null;

	public DisplayState(InterstitialController c) {
		controller = c;
	}

	/**
	 * Cleared at the start of each click; when true, the third-party click report at the end of
	 * the click case is skipped. It is set as soon as the mobile-data dialog is shown, so that
	 * report is then sent only from the dialog's confirm button.
	 */
	boolean dismissed = false; // 取消弹窗

	@Override
	public String toString() {
		return "StateDisplay";
	}

	@Override
	public void handleCommand(byte commandType, Object obj) {
		switch (commandType) {

			case 9: // close clicked
				controller.finishAd();
				break;

			case 7: { // ad clicked

				dismissed = false;
				ReportTask reportTask = new ReportTask(controller.getAdResponse());
				AdBean adData = controller.getAdData();

				// The click URL is the first report URL of type 6, not the obj argument; the same
				// URL is the download key checked against DownloadManager and passed to
				// handleClick.
				String clickUrl = reportTask.getReportUrls(6).get(0);
				LogUtil.info("  debug " + clickUrl);

				int clickAction = 0;
				// clickType 1 selects the app-store path and 2 the web path; any other value does
				// nothing here but still reaches the third-party click report.
				if ((adData.clickType) == 1) {
					clickAction = 1;
				} else if ((adData.clickType) == 2) {
					clickAction = 2;
				}

				switch (clickAction) {
					case 1: { // app store
						/**
						 * 1. 已经安装直接打开app 2. 检测是否已经下载, 是否下载完成 3. 如果没有下载，开启下载APP及上报
						 */
						if (AppUtils.isPackageInstalled(AppUtils.appContext, adData.deepUrl)) {
							// app已经存在直接上报打开
							reportTask.reportStart();
							AppUtils.launchApp(AppUtils.appContext, adData.deepUrl);
						} else {
							String path = controller.getApkSavePath();

							// Without a save path there is nothing to check or install, so the
							// click ends here and no third-party click report is sent.
							if (path == null) {
								LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
								return;
							}
							/**
							 * 首先需要上报
							 */
							reportTask.reportDownloadAndClick();

							// A download already running for this URL is not started twice;
							// returning here also skips clearPending and the final report.
							if (DownloadManager.getInstance().isUrlDownloading(clickUrl)) {
								LogUtil.info(clickUrl + " is downloading.");
								return;
							}

							if (FileUtils.fileExists(path)) {
								controller.setState(controller.installState);
								controller.clearPending();
								controller.installApk(path);
							} else {
								if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
									if (NetworkUtils.isWifi(AppUtils.appContext)) {
										controller.handleClick(clickUrl);
										controller.setState(controller.downloadingState);
									} else {
										try {
											new AlertDialog.Builder(controller.getContext())
													.setCancelable(false)
													.setMessage("非WiFi环境下是否需要继续下载")
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog, int which) {
																	controller.handleClick(clickUrl);
																	controller
																			.setState(controller.downloadingState);
																	new ReportTask(controller.getAdResponse()).reportThirdClick();
																}
															})
													.setNegativeButton(
															"取消",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog, int which) {
																	dismissed = true;
																}
															})
													.show();
											// reported once the dialog is confirmed
											dismissed = true;
										} catch (Exception e) {
											e.printStackTrace();
											LogUtil.info(e.toString());
										}
									}
								} else {
									AppUtils.showToast(AppUtils.appContext, "当前网络异常");
								}
							}

							controller.clearPending();
						}
						break;
					}
					case 2: { // web
						AppUtils.openUrl(AppUtils.appContext, clickUrl);
						break;
					}
					default: {
						break;
					}

				}
				if (!dismissed) {
					new ReportTask(controller.getAdResponse()).reportThirdClick();
				}
				break;
			}

			default: {
			}
		}
	}
}
