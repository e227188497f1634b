/*
 * Handles events while an in-stream ad is playing, through two parallel dispatchers, handleEvent
 * and onCommand, that take the same byte codes. They differ in their logger, in the resume and
 * progress-stop calls they make, and in when the download-and-click report is sent. Both fetch the
 * controller from the shared StateContext and return if it is null. A click (event 7) launches the
 * installed app, installs an already saved APK, or posts event 28 through the context; event 28
 * downloads from the ad's first click URL and resets the controller state. Browser-type ads open
 * BrowserAdActivity, with the URL passed through static fields.
 */
package com.nordaza.ads.instreamad.core;

import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.download.DownloadManager;
import com.nordaza.ads.request.ReportTask;
import com.nordaza.ads.request.VideoAdBean;

/**
 * 视频播放状态
 * AD开始播放的时候
 */
public class StatePlaying extends State {

  private final StateContext stateContext;
  /**
   * Guards handleEvent's empty-click report so it is sent at most once per instance, however many
   * times a saved APK is installed from it.
   */
  private boolean enabled = true;
  /**
   * Same one-time guard as enabled, kept separately for onCommand, so each dispatcher can send its
   * own single empty-click report.
   */
  private boolean initialDownload=true;

  public StatePlaying(StateContext context) {
    stateContext = context;
  }

  @Override
  public void handleEvent(byte command, Object obj) {

    // The controller is looked up on each event rather than cached, so a null here only skips this
    // one event.
    InStreamAdController vController = stateContext.getController();
    if (vController == null) {
      LogUtil.error("StatePlaying VideoController is null.");
      return;
    }

    if (command == 22) {
      //播放结束
      vController.notifyAdFinished();
    } else if (command == 24) {
      //广告界面回到前台
      vController.adView.startVideo();
      LogUtil.info("EVENT_FOREGROUND");

    } else if (command == 23) {
      //广告界面处于后台
      vController.adView.getVideoPlayView().onBackground();
      vController.adView.pauseVideo();
      LogUtil.info("EVENT_BACKGROUND");
    } else if (command == 28) {
      //开始下载apk
      if(vController.activity != null) {
        // Downloads the APK of the first click URL of the current ad; this assumes the list is
        // non-empty.
        vController.downloadApk(vController.getCurrentVideoAd().clickUrls.get(0));
        // The reset runs right after the download call in the same branch, so it is skipped
        // together with the download when activity is null.
        vController.resetState();
      }
    } else if (command == 8) {
      //应用安装完成
      LogUtil.info("安装成功 "+obj);
      // Only a String payload is forwarded to the controller; any other object is just logged.
      if(obj != null && obj instanceof String) {
        vController.onAppInstalled((String) obj);
      }
    } else if (command == 7) {

      //点击APP下载
      ReportTask reportTask = new ReportTask(vController.adResponse);
      VideoAdBean adBean = vController.getCurrentVideoAd();
      // The click URL is taken before clickType is examined, so the list returned for this report
      // type must have at least one entry even for ads that only open an installed app.
      String urls = reportTask.getReportUrls(6).get(0);
      //广告点击处理类型(1:下载，2:内置的Web浏览器)
      if (adBean.clickType == 1) {
        if (AppUtils.isPackageInstalled(AppUtils.appContext, adBean.packageName.replace("open://", ""))) {
          reportTask.reportStart();
          AppUtils.launchApp(AppUtils.appContext, adBean.packageName.replace("open://", ""));
        } else {
          // Aborts before any report is sent when no save path is available.
          if (vController.getApkSavePath() == null) {
            LogUtil.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, "
                + "because get path error.");
            return;
          }

          if(TextUtils.isEmpty(urls)) {
            LogUtil.error("download apk url is empty.");
            return;
          }

          // In this dispatcher the download-and-click report is sent before the in-progress and
          // file-exists checks, so a repeated tap while downloading, or a tap that installs a
          // saved APK, still reports it.
          reportTask.reportDownloadAndClick();
          boolean urlIsDownloading = DownloadManager.getInstance().isUrlDownloading(urls);
          // 已经在下载了,不可再次下载
          if (urlIsDownloading) {
            AppUtils.showToast(AppUtils.appContext, "正在下载中");
            return;
          }

          String apkPath = vController.getApkSavePath();
          // apk文件已存在
          if (FileUtils.fileExists(apkPath)) {
            // A saved file at the path skips the network entirely: the state is reset and the APK
            // is installed straight away.
            vController.resetState();
            vController.installApk(apkPath);
            if(enabled){
              enabled=false;
              new ReportTask(vController.adResponse).reportEmptyClick();
            }
          } else {
            // 当前网络是否可用
            boolean isNet = NetworkUtils.isNetworkAvailable(AppUtils.appContext);
            if (isNet) {
              // The download itself is not started here; event 28 is posted through the context
              // instead.
              stateContext.sendEvent((byte) 28);
            } else {
              AppUtils.showToast(AppUtils.appContext, "当前网络异常");
            }
          }
        }
      } else if (adBean.clickType == 2) {

        // Browser ads need a network; without one only a toast is shown and nothing is reported.
        boolean isNet = NetworkUtils.isNetworkAvailable(AppUtils.appContext);
        if(isNet) {
          Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
          // The URL and close listener reach BrowserAdActivity through its static fields, set
          // before the activity starts, since neither is put on the intent.
          BrowserAdActivity.url = urls;
          BrowserAdActivity.closeListener = vController.getCloseListener();
          // NEW_TASK is required because the activity is started from the application context
          // rather than from an activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          AppUtils.appContext.startActivity(intent);
        } else {
          AppUtils.showToast(AppUtils.appContext, "当前网络异常");
        }
      }
    }
  }

  /**
   * Mirror of handleEvent with the same codes and outcomes, but it logs through Logger, resumes
   * with resumeVideo on foreground, stops the progress bar directly on background, and sends the
   * download-and-click report only when a download is about to be requested.
   */
  public void onCommand(byte event, Object object) {

    InStreamAdController videoController = stateContext.getController();
    if (videoController == null) {
      Logger.error("StatePlaying VideoController is null.");
      return;
    }
    if (event == 22) {
      videoController.notifyAdFinished();
    }
    // 回到前台
    else if (event == 24) {
      videoController.adView.resumeVideo();
      Logger.info("EVENT_FOREGROUND");
    }
    // 进入后台
    else if (event == 23) {
      videoController.adView.getVideoPlayView().stopProgress();
      videoController.adView.pauseVideo();
      Logger.info("EVENT_BACKGROUND");
    }
    // 开始下载
    else if (event == 28) {
      if (videoController.activity != null) {
        // Only the first entry of clickUrls is used, and the download starts only while
        // activity is set.
        videoController.downloadApk(videoController.getCurrentVideoAd().clickUrls.get(0));
        videoController.resetState();
      }
    }
    else if (event == 8) {

      Logger.info("安装成功 " + object);

      if (object != null) {
        if (object instanceof String) {
          videoController.onAppInstalled((String) object);
        }
      }
    }
    // 用户点击视频的时候需要处理的事情
    else if (event == 7) {

      ReportTask task = new ReportTask(videoController.adResponse);
      VideoAdBean videoAd = videoController.getCurrentVideoAd();
      // Read before the branch on clickType, so both app and html clicks use the first click
      // URL.
      String clickedUrl = task.getReportUrls(6).get(0);
      // app应用
      if (videoAd.clickType == 1) {
        // 如果已经安装，打开应用
        if (AppUtils.isAppInstalled(AppUtils.appContext, videoAd.packageName.replace("open://", ""))) {
          task.reportStart();
          AppUtils.launchApp(AppUtils.appContext, videoAd.packageName.replace("open://", ""));
        }
        // 尚未安装
        else {
          if (videoController.getApkSavePath() == null) {
            Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
            return;
          }
          if (TextUtils.isEmpty(clickedUrl)) {
            Logger.error("download apk url is empty.");
            return;
          }
          if (DownloadManager.getInstance().isUrlDownloading(clickedUrl)) {
            AppUtils.showToast(AppUtils.appContext, "正在下载中");
            return;
          }
          String savePath = videoController.getApkSavePath();
          // Uses FileUtils.exists and the initialDownload guard where handleEvent uses fileExists
          // and enabled; unlike handleEvent, no resetState is done before installing.
          if (FileUtils.exists(savePath)) {
            videoController.installApk(savePath);
            if(initialDownload){
              initialDownload=false;
              task.reportEmptyClick();
            }
          } else {
            if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
              task.reportDownloadAndClick();
              // The current state is still playing, so event 28 comes back to this
              // state and starts the download.
              stateContext.sendEvent((byte) 28);
            } else {
              AppUtils.showToast(AppUtils.appContext, "当前网络异常");
            }
          }
        }
      }
      // html广告
      else if (videoAd.clickType == 2) {
        if (NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
          Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
          BrowserAdActivity.url = clickedUrl;
          BrowserAdActivity.closeListener = videoController.getCloseListener();
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          AppUtils.appContext.startActivity(intent);
        } else {
          AppUtils.showToast(AppUtils.appContext, "当前网络异常");
        }
      }
    }
  }
}
