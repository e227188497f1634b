/*
 * Unzips downloaded ad archives into per-ad folders on a background task and hands the updated
 * AdResource to a callback. The Builder collects the cache, ad data, ad type, full-screen flag and
 * salt. start() runs an UnzipTask whose background step picks an unzip routine by ad type, and
 * whose post-execute step dispatches the result. Each routine reads archive paths from the
 * AdResource, extracts them under the video root, clears the resource's path map and re-adds paths
 * that point at the extracted files, setting code 100 on success or 101 on failure. Folder names
 * are hash codes of URL plus salt, so the same URL and salt always give the same folder.
 */
package com.nordaza.ads.request;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.SimpleBackgroundTask;
import com.nordaza.ads.commonlib.util.ZipUtils;
import com.nordaza.ads.download.AdResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Unzips downloaded ad resources in the background and reports the result.
 */
public class AdResourceLoader {

  AdType adType;
  AdItem adData;
  ResourceCallback callback;
  /**
   * On input this maps each URL to its downloaded archive path; after a successful unzip it maps
   * URLs to extracted file paths and carries the result code.
   */
  AdResource cache;
  boolean fullScreen;
  /**
   * Appended to each URL before hashing, so folder names change with the salt.
   */
  String salt;


  private AdResourceLoader(Builder builder) {
    cache = builder.cache;
    callback = builder.callback;
    fullScreen = builder.fullScreen;
    adData = builder.adData;
    adType = builder.adType;
    salt = builder.salt;
  }

  /**
   * build() checks nothing, but cache and callback must be set before start(), because
   * onUnzipFinished and dispatchResult dereference both without a null check.
   */
  public static class Builder {

    ResourceCallback callback;
    boolean fullScreen;
    AdResource cache;
    AdItem adData;
    AdType adType;
    String salt;

    public Builder setCache(AdResource cache) {
      this.cache = cache;
      return this;
    }

    public Builder setCallback(ResourceCallback callback) {
      this.callback = callback;
      return this;
    }

    public Builder setFullScreen(boolean fullScreen) {
      this.fullScreen = fullScreen;
      return this;
    }

    public Builder setAdData(AdItem adData) {
      this.adData = adData;
      return this;
    }

    public Builder setAdType(AdType adType) {
      this.adType = adType;
      return this;
    }

    public Builder setSalt(String salt) {
      this.salt = salt;
      return this;
    }

    public AdResourceLoader build() {
      return new AdResourceLoader(this);
    }
  }

  /**
   * The task reads this loader's fields, and the result reaches the callback only from
   * onPostExecute.
   */
  public void start() {
    new UnzipTask().execute();
  }

  class UnzipTask extends SimpleBackgroundTask {

    /**
     * Returns true only when the chosen routine succeeds. Any Throwable is logged with its stack
     * trace and turns into false, including a ClassCastException when adData is not the bean class
     * the routine casts to.
     */
    protected Boolean unzipResources(Object... params) {

      try {
        if (adType == AdType.VIDEO_AD) {
          return unzipVideoAd();
        } else if (adType == AdType.INSTREAM_AD) {
          return unzipInstreamAd();
        } else if (adType == AdType.NATIVE_AD_VIDEO) {
          return unzipNativeVideoAd();
        } else {
          // Returns false, so an unsupported type ends in onFailure.
          return unsupportedType();
        }
      } catch (Throwable e) {
        // The stack trace is rendered into memory so it goes out through LogUtil rather than to
        // standard error.
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
          e.printStackTrace(new PrintStream(ostream));
        } finally {
          try {
            ostream.close();
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
        LogUtil.error("解压出现异常 " + ostream.toString());
      }

      return false;
    }

    /**
     * On false the code is forced to 101, so dispatchResult routes to onFailure even when the
     * routine returned before setting any code.
     */
    protected void onUnzipFinished(Boolean result) {
      LogUtil.info("UnZipTask done ：" + result);
      if (result) {
        dispatchResult(cache);
      } else {
        cache.setCode(101);
        dispatchResult(cache);
      }

    }

    @Override
    protected void onPostExecute(Object result) {
      onUnzipFinished((Boolean) result);
    }

    @Override
    protected Object doInBackground2(Object[] params) {
      return unzipResources(params);
    }
  }

  private Boolean unsupportedType() {
    return false;
  }

  /**
   * Needs all three archives: video, material and image. If any cached path is empty it returns
   * false without touching the cache. Video extracts into the video folder, while material and
   * image both extract into one HTML folder. On success videoUrl maps to the extracted video file
   * and materialUrl maps to android.html, and imageUrl is no longer mapped.
   */
  private boolean unzipVideoAd() {
    if (cache == null || adData == null) {
      return false;
    }


    VideoAdBean adBean = (VideoAdBean) adData;

    String videoFilePath = cache.getFilePath(adBean.videoUrl);
    String materialFilePath = cache.getFilePath(adBean.materialUrl);
    String imageFilePath = cache.getFilePath(adBean.imageUrl);
    if (!TextUtils.isEmpty(videoFilePath) &&
        !TextUtils.isEmpty(materialFilePath) &&
        !TextUtils.isEmpty(imageFilePath)) {


      String videoFolderPath = buildVideoFolderPath();

      if (TextUtils.isEmpty(videoFolderPath)) {
        return false;
      }
      ZipUtils.unzip(videoFilePath, buildVideoFolderPath());


      String htmlFolderPath = buildHtmlFolderPath();

      if (TextUtils.isEmpty(htmlFolderPath)) {
        return false;
      }
      ZipUtils.unzip(materialFilePath, htmlFolderPath);
      ZipUtils.unzip(imageFilePath, htmlFolderPath);

      // Paths are cleared before re-adding, so the resource holds only extracted locations. If no
      // video file is found, the map stays empty and the extracted folder is deleted.
      cache.clearPaths();

      LogUtil.info("videoFolderPath" + videoFolderPath);
      // The first child is taken as the video file, so the archive is expected to hold the video
      // as a top-level entry.
      String videoFileName = FileUtils.getFirstChildName(videoFolderPath);
      if (videoFileName != null) {
        cache.setCode(100);
        cache.addPath(adBean.videoUrl, videoFolderPath + File.separator + videoFileName);
        cache.addPath(adBean.materialUrl, htmlFolderPath + File.separator + "android.html");

        return true;
      } else {
        LogUtil.error("videoFile is error");
        cache.setCode(101);
        FileUtils.deleteFile(videoFolderPath);
        return false;
      }
    }
    return false;
  }

  /**
   * Follows unzipVideoAd but needs only the video archive. On success the resource maps only
   * videoUrl. An empty HTML folder path still ends the routine with false.
   */
  private boolean unzipInstreamAd() {

    if (cache == null || adData == null) {
      return false;
    }

    VideoAdBean adBean = (VideoAdBean) adData;

    String videoFilePath = cache.getFilePath(adBean.videoUrl);
    if (!TextUtils.isEmpty(videoFilePath)) {
      String videoFolderPath = buildVideoFolderPath();
      if (TextUtils.isEmpty(videoFolderPath)) {
        return false;
      }
      ZipUtils.unzip(videoFilePath, buildVideoFolderPath());

      String htmlFolderPath = buildHtmlFolderPath();

      if (TextUtils.isEmpty(htmlFolderPath)) {
        return false;
      }

      cache.clearPaths();

      LogUtil.info("videoFolderPath" + videoFolderPath);
      String videoFileName = FileUtils.getFirstChildName(videoFolderPath);
      if (videoFileName != null) {
        cache.setCode(100);
        cache.addPath(adBean.videoUrl, videoFolderPath + File.separator + videoFileName);

        return true;
      } else {
        LogUtil.error("videoFile is error");
        cache.setCode(101);
        FileUtils.deleteFile(videoFolderPath);
        return false;
      }
    }


    return false;
  }

  /**
   * Uses only the first entry of videos. Its folder sits directly under the video root, with no
   * FULL or SCALE level, and it does not depend on the full-screen flag.
   */
  private boolean unzipNativeVideoAd() {
    if (cache == null || adData == null) {
      return false;
    }

    AdBean adBean = (AdBean) adData;
    if (adBean.videos != null && adBean.videos.size() > 0) {
      String videoUrl = adBean.videos.get(0).url;
      String videoFilePath = cache.getFilePath(videoUrl);

      if (!TextUtils.isEmpty(videoFilePath)) {
        String videoFolderPath = buildFolderPathFor(videoUrl);
        if (TextUtils.isEmpty(videoFolderPath)) {
          return false;
        }
        ZipUtils.unzip(videoFilePath, videoFolderPath);
        cache.clearPaths();

        LogUtil.info("videoFolderPath" + videoFolderPath);
        String videoFileName = FileUtils.getFirstChildName(videoFolderPath);
        if (videoFileName != null) {
          cache.setCode(100);
          cache.addPath(videoUrl, videoFolderPath + File.separator + videoFileName);

          return true;
        } else {
          LogUtil.error("videoFile is error");
          cache.setCode(101);
          FileUtils.deleteFile(videoFolderPath);
          return false;
        }
      }

    }

    return false;
  }


  /**
   * Example: with fullScreen true, imageHashCode -5 and materialHashCode 12, the path is
   * root/FULL/-5_12. Hash codes can be negative, so names may start with a minus sign. A null salt
   * is appended as the text "null".
   */
  private String buildHtmlFolderPath() {
    if (cache == null || adData == null) {
      return null;
    }

    int materialHashCode = (((VideoAdBean) adData).materialUrl + salt).hashCode();
    int imageHashCode = (((VideoAdBean) adData).imageUrl + salt).hashCode();

    String folderPath;

    if (fullScreen) {
      folderPath = FileUtils.getVideoRootPath()
          + File.separator + "FULL" + File.separator
          + imageHashCode + "_" + materialHashCode;

    } else {
      folderPath = FileUtils.getVideoRootPath()
          + File.separator + "SCALE" + File.separator
          + imageHashCode + "_" + materialHashCode;
    }

    return folderPath;
  }


  /**
   * The folder name is the hash of videoUrl plus salt, under FULL when fullScreen is true and
   * under SCALE otherwise. The cast means adData must be a VideoAdBean.
   */
  private String buildVideoFolderPath() {
    if (cache == null && adData == null) {
      return null;
    }

    int urlHash = (((VideoAdBean) adData).videoUrl + salt).hashCode();

    String folderPath;

    if (fullScreen) {
      folderPath = FileUtils.getVideoRootPath()
          + File.separator + "FULL" + File.separator
          + urlHash;

    } else {
      folderPath = FileUtils.getVideoRootPath()
          + File.separator + "SCALE" + File.separator
          + urlHash;
    }

    return folderPath;
  }

  /**
   * Hashes any URL with the salt and places the folder directly under the video root.
   */
  private String buildFolderPathFor(String url) {
    if (cache == null && adData == null) {
      return null;
    }

    int urlHash = (url + salt).hashCode();
    String folderPath = FileUtils.getVideoRootPath()
        + File.separator + urlHash;

    return folderPath;
  }

  /**
   * Any code other than 101, including 100 or an unset code, counts as success.
   */
  private void dispatchResult(AdResource adResource) {
    if (adResource.getCode() == 101) {
      callback.onFailure(adResource);
    } else {
      callback.onSuccess(adResource);
    }
  }
}
