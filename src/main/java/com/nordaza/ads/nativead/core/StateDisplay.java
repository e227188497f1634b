/*
 * Handles hide and click commands while the ad is shown. On a click, the first type-6 URL from
 * ReportTask serves as the download or open link. For an app ad (clickType 1), an installed
 * package is launched through deepUrl; otherwise the APK already on disk is installed, or a
 * download starts and the machine moves to the downloading state. clickType 2 opens the link
 * instead.
 */
package com.nordaza.ads.nativead.core;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.ApkDownloadRequest;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.request.AdBean;
import com.nordaza.ads.request.ReportTask;

import java.util.List;

public class StateDisplay implements AdState {

	private StateMachine context;
	/**
	 * Checked before reporting the third-party click at the end of click handling.
	 */
	boolean reported = false;

	public StateDisplay(StateMachine context) {
		this.context = context;
	}

	@Override
	public String toString() {
		return "StateDisplay";
	}

	@Override
	public void handleCommand(byte command, Object param) {
		NativeAdController controller = context.getController();
		if (controller == null) {
			LogUtil.error("StateReceiveAd NativeAdController is null.");
			return;
		}
		if (command == 9) { // 隐藏广告
			controller.hide();
		} else if (command == 7) { // 点击广告
			ReportTask task = new ReportTask(controller.adResponse);
			AdBean ad = controller.getAdData();
			// The URL is null when ReportTask has no type-6 URLs, and the app-download path then
			// stops early.
			List<String> urls = task.getReportUrls(6);
			@SuppressWarnings("static-access")
			String url = urls == null || urls.isEmpty() ? null : urls.get(0);
			LogUtil.info("  debug " + url);
			// apk 打开逻辑
			int interactionType = ad.clickType;
			if (interactionType == 1) {
				// 判定本地是否有安装
				if (AppUtils.isPackageInstalled(AppUtils.appContext, ad.deepUrl)) {
					// 上报开启Deeplink
					task.reportStart();
					AppUtils.launchApp(AppUtils.appContext, ad.deepUrl);
				} else {
					if (controller.getInstallFilePath() == null) {
						LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
						return;
					}
					if (TextUtils.isEmpty(url)) {
						LogUtil.error("download apk url is empty.");
						return;
					}
					task.reportDownloadAndClick();
					if (DownloadManager.getInstance().isUrlDownloading(url)) {
						AppUtils.showToast(AppUtils.appContext, "正在下载中");
						return;
					}
					String filePath = controller.getInstallFilePath();
					// An APK already on disk is installed at once. Otherwise, with network, a
					// download starts and the machine moves to downloading; without network, a
					// toast is shown.
					if (FileUtils.fileExists(filePath)) {
						controller.resetAdState();
						controller.installApk(filePath);
					} else if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
						startDownload(url);
						context.toDownloadingState();
					} else {
						AppUtils.showToast(AppUtils.appContext, "当前网络异常");
					}
					// Runs after each of those three branches, including after the move to the
					// downloading state.
					controller.resetAdState();
				}
			} else if (interactionType == 2 && !TextUtils.isEmpty(url)) {
				AppUtils.openUrl(AppUtils.appContext, url);
			}
			if (!reported) {
				new ReportTask(controller.getAdResponse()).reportThirdClick();
			}
		}
	}

	/**
	 * The report URL is what gets downloaded, while the controller's first download URL is set as
	 * the file URL. Completion returns to the controller's onDownloadSuccess.
	 */
	private void startDownload(String downloadurl){
		ApkDownloadRequest.ApkRequestBuilder builder = new ApkDownloadRequest.ApkRequestBuilder(AppUtils.appContext);
		builder.setUrl(downloadurl);
		builder.setFileUrl(context.getController().getClickUrl());
		builder.setListener(context.getController());
		ApkDownloadRequest request = builder.build();
		request.start();	
	}
}
