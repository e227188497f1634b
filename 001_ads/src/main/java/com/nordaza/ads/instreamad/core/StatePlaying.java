package com.nordaza.ads.instreamad.core;

import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.bidding.ReportTask;
import com.nordaza.ads.bidding.VideoAd;
import com.nordaza.ads.bidding.download.DownloadManager;
import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;

/**
 * AD开始播放的时候
 */
public class StatePlaying extends State {

	private final StateMachine	stateMachine;
	/**
	 * Makes reportEmptyClick fire only for the first install started from an already downloaded
	 * file during this instance's lifetime.
	 */
	private boolean initialDownload=true;
	public StatePlaying(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	@Override
	public void onCommand(byte event, Object object) {

		VideoController videoController = stateMachine.getVideoController();
		if (videoController == null) {
			Logger.error("StatePlaying VideoController is null.");
			return;
		}
		if (event == 22) {
			videoController.restartAd();
		}
		// 回到前台
		else if (event == 24) {
			// Requires showAdView to be set. Playback itself restarts later, in
			// VideoPlayView.onSeekComplete.
			videoController.showAdView.resumeVideo();
			Logger.info("EVENT_FOREGROUND");
		}
		// 进入后台
		else if (event == 23) {
			videoController.showAdView.getVideoPlayView().stopProgress();
			videoController.showAdView.pauseVideo();
			Logger.info("EVENT_BACKGROUND");
		}
		// 开始下载
		else if (event == 28) {
			if (videoController.pendingDownload != null) {
				// Only the first entry of videoUrls is used, and the download starts only while
				// pendingDownload is set.
				videoController.setVideoUrl(videoController.getVideoAd().videoUrls.get(0));
				videoController.startDownload();
			}
		}
		else if (event == 8) {

			Logger.info("安装成功 " + object);

			if (object != null) {
				// Any payload that is not a String is logged and otherwise ignored.
				if (object instanceof String) {
					videoController.onAppInstalled((String) object);
				}
			}
		}
		// 用户点击视频的时候需要处理的事情
		else if (event == 7) {

			ReportTask task = new ReportTask(videoController.cachedAd);
			VideoAd videoAd = videoController.getVideoAd();
			// Read before the branch on adType, so both app and html clicks use the first click
			// URL.
			String clickedUrl = task.getClickUrls(6).get(0);
			// app应用
			if (videoAd.adType == 1) {
				// 如果已经安装，打开应用
				if (AppUtils.isAppInstalled(AppUtils.appContext, videoAd.deepUrl)) {
					task.reportStart();
					AppUtils.launchApp(AppUtils.appContext, videoAd.deepUrl);
				}
				// 尚未安装
				else {
					if (videoController.getDownloadPath() == null) {
						Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
						return;
					}
					if (TextUtils.isEmpty(clickedUrl)) {
						Logger.error("download apk url is empty.");
						return;
					}
					if (DownloadManager.getInstance().isDownloading(clickedUrl)) {
						AppUtils.showToast(AppUtils.appContext, "正在下载中");
						return;
					}
					// A file already at the download path is installed directly instead of being
					// downloaded again.
					String savePath = videoController.getDownloadPath();
					if (FileUtils.exists(savePath)) {
						videoController.startInstall(savePath);
						if(initialDownload){
							initialDownload=false;
							task.reportEmptyClick();
						}
					} else {
						if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
							task.reportDownloadAndClick();
							// The current state is still playing, so event 28 comes back to this
							// method and starts the download.
							stateMachine.sendEvent((byte) 28);
						} else {
							AppUtils.showToast(AppUtils.appContext, "当前网络异常");
						}
					}
				}
			}
			// html广告
			else if (videoAd.adType == 2) {
				if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
					Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
					// BrowserAdActivity reads its URL and close callback from static fields, so
					// both must be set before startActivity.
					BrowserAdActivity.url = clickedUrl;
					BrowserAdActivity.closeCallback = videoController.getCallback();
					// This flag is required because the application context is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppUtils.appContext.startActivity(intent);
				} else {
					AppUtils.showToast(AppUtils.appContext, "当前网络异常");
				}
			}
		}
	}
}
