/*
 * Sends tracking pings for ad events. Each public report method fetches URLs from the AdResponse
 * for an event code, stores them in urls and calls execute(), so one instance carries one batch.
 * The background step sends each non-empty URL with a GET up to three times. URLs that end in a
 * URL or network error are saved in FailedReportStore, and reportLastRecords later replays that
 * store, removing each URL that succeeds. The URL builders branch on NewReportProvider versus
 * JsonAdResponse and pass the event code, a value, a timestamp in Unix seconds, a counter, and
 * durations read from static fields. Methods that also send third-party reports start a fresh
 * ReportTask, because urls holds only this instance's batch.
 */
package com.nordaza.ads.request;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.StreamUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * data report task.
 */
public class ReportTask extends BackgroundTask<Void, Integer, Void> {
  // 广告投放 上报
  public final int TYPE_DOWNLOAD = 1;// 下载
  public final int TYPE_INSTALL = 2;// 安装
  public final int TYPE_START = 3;// 启动


  public final int TYPE_VIDEO_PLAY = 4;// 视频播放
  public final int TYPE_THIRD_IMPRESSION = 5; // 监测
  public final int TYPE_CLICK = 6; // 点击
  public final int TYPE_SKIP = 7; // 跳过
  public final int TYPE_END = 8; // 播放结束

  public final int TYPE_EXTRA=9;//额外的上报

  // 视频状态变化 上报
  public final int TYPE_CLOSE_VIDEO = 101; //  关闭视频
  public final int TYPE_WINDOW_FULL = 102; // 窗口小屏幕变大屏幕

  /**
   * Any non-null provider that is not a NewReportProvider is cast to JsonAdResponse by the
   * builders, so the provider must be one of these two classes.
   */
  private AdResponse provider = null;
  private List<String> urls = null;

  /**
   * Set only by reportLastRecords. While it is true, each successful send removes its URL from the
   * failed store.
   */
  private boolean retrying = false;


  public ReportTask(AdResponse provider) {
    this.provider = provider;
  }

  public void reportDownload() {
    urls = buildUrls(TYPE_DOWNLOAD);
    LogUtil.info("reportDownload :" + urls);
    execute();
  }

  public void reportInstall() {
    urls = buildUrls(TYPE_INSTALL);
    LogUtil.info("reportInstall :" + urls);
    execute();
  }

  /**
   * The codes are joined as "1,6", so one lookup returns URLs for both download and click.
   */
  public void reportDownloadAndClick() {
    urls = buildUrlsFromCodes(TYPE_DOWNLOAD + "," + TYPE_CLICK);
    LogUtil.info("reportDownloadAndClick :" + urls);
    execute();
  }

  public void reportStart() {
    urls = buildUrls(TYPE_START);
    LogUtil.info("reportStart :" + urls);
    execute();
  }

  /**
   * The suffix is appended directly to the code. For example, code 6 with suffix "_a" gives "6_a",
   * and reportEmptyClick's empty suffix gives plain "6". Third-party click URLs then go out on a
   * separate task.
   */
  public void reportClickUrl(String url) {
    urls = buildUrlsWithSuffix(TYPE_CLICK, url);
    LogUtil.info("reportClick :" + urls);
    execute();
    new ReportTask(provider).reportThirdClick();
  }

  public void reportEmptyClick() {
    reportClickUrl("");
  }


  public void reportEnd(){
    urls = buildUrls(TYPE_END);
    execute();
  }

  public void reportVideoStart(){
    urls = buildUrls(TYPE_VIDEO_PLAY);
    LogUtil.info("reportVideoStart :" + urls);
    execute();
    // The third-party video impression is sent with point 0.
    new ReportTask(provider).reportThirdVideoImpression(0);
  }

  public void reportSkip(){
    urls=buildUrls(TYPE_SKIP);
    execute();
  }

  /**
   * Sends first-party URLs for code 5, then third-party impression URLs on a separate task.
   */
  public void reportImpression(){
    urls = buildUrls(TYPE_THIRD_IMPRESSION);
    execute();
    new ReportTask(provider).reportThirdImpression();
  }

  public void reportThirdImpression(){
    urls = buildThirdImpressionUrls(TYPE_THIRD_IMPRESSION);
    execute();
    LogUtil.info(" reportThirdImpression " + urls);
  }

  public void reportThirdClick() {
    urls = buildThirdClickUrls(TYPE_CLICK);
    execute();
  }

  public void reportClick() {
    urls = buildUrls(TYPE_CLICK);
    LogUtil.info("reportClick: " + urls);
    execute();
  }

  /**
   * Sends the given URL as is, without asking the provider.
   */
  public void reportScalePictureInDetail(String url) {
    List<String> urls = new ArrayList<String>();
    urls.add(url);
    this.urls = urls;
    LogUtil.info("reportScalePictureInDetail :" + urls);
    execute();
  }

  public void reportCloseVideo() {
    urls = buildUrls(TYPE_CLOSE_VIDEO);
    execute();
    LogUtil.info("reportCloseVideo :");
  }


  public void reportWindowToFull() {
    urls = buildUrls(TYPE_WINDOW_FULL);
    execute();
    LogUtil.info("reportWindowToFull!");
  }

  /**
   * Sends codes "7,5" with the value as the second argument, then sends the image impression on a
   * separate task with the same value.
   */
  public void reportSkipAndImage(int value){
    urls=buildUrlsWithValue(TYPE_SKIP+","+TYPE_THIRD_IMPRESSION ,value);
    execute();
    new ReportTask(provider).reportImageImpression(value);
    LogUtil.info("reportSkipAndImage!");

  }

  /**
   * Sends codes "4,5" with the value, then two separate tasks send the third-party video and image
   * impressions.
   */
  public void reportVideoAndImage(int value){
    urls=buildUrlsWithValue(TYPE_VIDEO_PLAY+","+TYPE_THIRD_IMPRESSION,value);
    execute();
    new ReportTask(provider).reportThirdVideoImpression(value);
    new ReportTask(provider).reportImageImpression(value);
    LogUtil.info("reportVideoAndImage!");


  }
  /**
   * Only a NewReportProvider yields video exposure URLs. For any other provider urls stays null
   * and the background step sends nothing.
   */
  public void reportThirdVideoImpression(int point){
    urls=buildVideoUrls(TYPE_VIDEO_PLAY,point);
    LogUtil.info("reportThirdVideoImpression:"+urls);
    execute();
  }
  public void reportImageImpression(int value){
    urls=buildThirdUrls(TYPE_THIRD_IMPRESSION,value);
    execute();
  }

  /**
   * Builds URLs without sending them. A NewReportProvider gives click URLs and a JsonAdResponse
   * gives landing URLs, both with value "0".
   */
  public List<String> getReportUrls(int type){
    List<String> reportUrls = null;
    if(provider != null) {
      if(provider instanceof NewReportProvider){
        reportUrls = ((NewReportProvider)provider).getClickUrls(String.valueOf(type),
            String.valueOf("0"),
            getTimestamp() + "",
            getSourceType() + "",
            getVideoDuration() + "",
            getDuration()  + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getLandingUrls(String.valueOf(type),
            "0",
            getTimestamp() + "",
            "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }

  /**
   * Used as the source-type argument only for NewReportProvider. The JsonAdResponse branches pass
   * an empty string instead.
   */
  private int getSourceType(){
    return AppUtils.counter;
  }

  /**
   * Copies the stored set into a new list, so the send loop iterates over a snapshot while it
   * removes successful URLs from the store.
   */
  public void reportLastRecords() {
    LogUtil.info("reportLastReport!");
    retrying = true;

    Set<String> urlSet = FailedReportStore.getInstance().getFailedReports();
    this.urls = new ArrayList<String>();
    for (String url : urlSet) {
      this.urls.add(url);
    }

    execute();
  }

  /**
   * Returns null when provider is null, and the background step then sends nothing.
   */
  private List<String> buildUrls(int type) {
    List<String> reportUrls = null;
    if(provider != null) {
      if(provider instanceof NewReportProvider){
          reportUrls = ((NewReportProvider)provider).getActionUrls(String.valueOf(type),
              String.valueOf("0"),
              getTimestamp() + "",
              getSourceType() + "",
              getVideoDuration() + "",
              getDuration()  + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getActionUrls(String.valueOf(type),
            "0",
            getTimestamp() + "",
            "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }


  private List<String> buildUrlsFromCodes(String codes) {
    List<String> reportUrls = null;
    if(provider != null) {
      if(provider instanceof NewReportProvider){
        reportUrls = ((NewReportProvider)provider).getActionUrls(codes,
            String.valueOf("0"),
            getTimestamp() + "",
            getSourceType() + "",
            getVideoDuration() + "",
            getDuration()  + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getActionUrls(codes,
            "0",
            getTimestamp() + "",
            "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }

  private List<String> buildUrlsWithValue(String codes, int value) {
    List<String> reportUrls = null;
    if(provider != null) {
      if (provider instanceof NewReportProvider) {
        reportUrls = ((NewReportProvider) provider).getActionUrls(codes,
            String.valueOf(value) ,
            getTimestamp() + "",
            getSourceType() + "",
            getVideoDuration() + "",
            getDuration() + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getActionUrls(codes,
            String.valueOf(value) ,
            getTimestamp() + "",
            "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }


  private List<String> buildUrlsWithSuffix(int type, String suffix) {
    List<String> reportUrls = null;
    if(provider != null) {
      if (provider instanceof NewReportProvider) {
          reportUrls = ((NewReportProvider) provider).getActionUrls(type + suffix,
              String.valueOf("0"),
              getTimestamp() + "",
              getSourceType() + "",
              getVideoDuration() + "",
              getDuration() + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getActionUrls(type + suffix,
            "0",
            getTimestamp() + "",
            "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }




  /**
   * Image exposure URLs on the new provider and exposure URLs on the JSON one, always with value
   * "0".
   */
  private List<String> buildThirdImpressionUrls(int type){
    List<String> reportUrls = null;
    if(provider != null) {
      if (provider instanceof NewReportProvider) {
        reportUrls = ((NewReportProvider) provider).getImageExposureUrls(type + "",
            String.valueOf("0"),
            getTimestamp() + "",
            getSourceType() + "",
            getVideoDuration() + "",
            getDuration() + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getExposureUrls(type + "",
            "0",
            getTimestamp() + "",
            "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }

  private List<String> buildThirdUrls(int type,int value){
    List<String> reportUrls = null;
    if(provider != null) {
      if (provider instanceof NewReportProvider) {
        reportUrls = ((NewReportProvider) provider).getImageExposureUrls(type + "",
            String.valueOf("0"),
            getTimestamp() + "",
            getSourceType() + "",
            getVideoDuration() + "",
            getDuration() + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getExposureUrls(type + "",
                "0",
                getTimestamp() + "",
                "",
                getVideoDuration() + "",
                getDuration() + "");
      }
    }
    return reportUrls;
  }

  private List<String> buildVideoUrls(int type,int point){
    List<String> reportUrls = null;
    if(provider != null) {
      if (provider instanceof NewReportProvider) {
        reportUrls = ((NewReportProvider) provider).getVideoExposureUrls(type + "",
            String.valueOf(point),
            getTimestamp() + "",
            getSourceType() + "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }

  /**
   * Image click URLs on the new provider and click URLs on the JSON one.
   */
  private List<String> buildThirdClickUrls(int type) {
    List<String> reportUrls = null;
    if(provider != null) {
      if (provider instanceof NewReportProvider) {
        reportUrls = ((NewReportProvider) provider).getImageClickUrls(type + "",
            String.valueOf("0"),
            getTimestamp() + "",
            getSourceType() + "",
            getVideoDuration() + "",
            getDuration() + "");
      } else {
        reportUrls = ((JsonAdResponse) provider).getClickUrls(type + "",
            "0",
            getTimestamp() + "",
            "",
            getVideoDuration() + "",
            getDuration() + "");
      }
    }
    return reportUrls;
  }


  /**
   * Internal outcome codes, compared only with each other and never with HTTP statuses.
   */
  private final int RESULT_SUCCESS = 200;
  private final int RESULT_FAILED = 100;
  private final int RESULT_SERVER_ERROR = 400;

  /**
   * Returns one of three results: RESULT_SUCCESS for HTTP 2xx, RESULT_SERVER_ERROR for any other
   * status, and RESULT_FAILED for a malformed URL or an I/O error. Only RESULT_FAILED leads to the
   * URL being stored for a later retry.
   */
  private int sendReport(String url) {

    LogUtil.info("report url " + url + (retrying ? "(上次发送失败本次重发)" : ""));

    URL mUrl = null;

    try {
      mUrl = new URL(url);
    } catch (MalformedURLException e) {
      LogUtil.error("String convert to URL exception");
      return RESULT_FAILED;
    }

    HttpURLConnection conn = null;

    try {

      conn = (HttpURLConnection) mUrl.openConnection();
      conn.setConnectTimeout(60 * 1000);
      conn.setConnectTimeout(30 * 1000);
      conn.setReadTimeout(30 * 1000);
      conn.setUseCaches(false);
      conn.setInstanceFollowRedirects(true);
      conn.setDoInput(true);
      conn.setRequestProperty("User-Agent", AdConfig.getInstance().deviceId);

      // Integer division groups statuses by their first digit. For example, 204 / 100 = 2 counts
      // as success, while 404 / 100 = 4 returns RESULT_SERVER_ERROR, so the URL is not stored.
      if (conn.getResponseCode() / 100 != 2) {
        LogUtil.info("errorResponseCode = " + conn.getResponseCode() );
        //server error
        if(conn.getErrorStream() != null){
          String errMsg = StreamUtils.readString(conn.getErrorStream(), "UTF-8");
          LogUtil.info("errorResponseCode = " + errMsg );
        }
        return RESULT_SERVER_ERROR;
      }

      LogUtil.info("report success!");
      return RESULT_SUCCESS;
    } catch (MalformedURLException e) {
      LogUtil.info("String convert to URL exception");
      return RESULT_FAILED;
    } catch (IOException e) {
      LogUtil.info("doGetRequest " + e.toString());
      return RESULT_FAILED;
    } finally {
      // Runs on every path, including early returns, so each attempt releases its connection.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }


  //1:download
  //2:install
  //3:start
  //4:show
  //5:third tracker report
  //6:click
  //7:skip
  //8:play end

  @Override
  protected Void doInBackground2(Void... voids) {

    if (urls != null) {
      for (String url : urls) {
        if(TextUtils.isEmpty(url)){
          continue;
        }

        int result = RESULT_FAILED;
        // Up to three tries. A server error is retried too, but only the last try's result decides
        // what happens. For example, failed, failed, then server error leaves the URL unstored.
        for (int i = 0; i < 3; i++) {
          result = sendReport(url);
          if (result == RESULT_SUCCESS) {
            break;
          }
        }
        if (result == RESULT_FAILED) {
          FailedReportStore.getInstance().addFailedReport(url);
          LogUtil.info("发送失败保存本条发送数据" + url);
        }else if(result == RESULT_SERVER_ERROR){
          LogUtil.error("发送失败，因为是服务器错误，所以不保存");
        }

        // In a replay run, a success removes the URL from the store. A URL that fails again is
        // passed to addFailedReport once more.
        if (retrying && result == RESULT_SUCCESS) {
          FailedReportStore.getInstance().removeFailedReport(url);
          LogUtil.info("report last record success");
        }
      }
    }
    return null;
  }


  /**
   * Static and shared by every task. Callers set these, and getDuration reports endTime minus
   * startTime in whatever unit they use.
   */
  public static long startTime = 0;
  public static long endTime = 0;

  /**
   * A negative difference, such as an end time not yet set, is clamped to 0 before the cast to
   * int.
   */
  private int getDuration() {
    long duration = endTime - startTime;
    if (duration < 0) {
      duration = 0;
    }

    return (int)duration;
  }

  /**
   * Unix time in whole seconds. For example, 1,700,000,123,456 ms becomes 1,700,000,123.
   */
  private long getTimestamp(){
    return System.currentTimeMillis() / 1000;
  }

  public static long videoStartTime = 0;
  public static long videoEndTime = 0;
  /**
   * Same clamping as getDuration, applied to the static video start and end times.
   */
  private int getVideoDuration() {
    long duration = videoEndTime - videoStartTime;
    if (duration < 0) {
      duration = 0;
    }

    return (int)duration;
  }
}
