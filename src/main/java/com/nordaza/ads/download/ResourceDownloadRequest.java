/*
 * Gathers an ad's zip and picture resources into one cache directory and reports to a
 * DownloadCallback with an AdResource of request type 102 that maps each URL to its local path.
 * execute() checks which resource kinds the ad type requires. downloadZips and downloadPictures
 * then record cached files straight into the result and start downloads for the rest into path +
 * ".temp", keeping the final path in pendingPaths. Each finished download reaches
 * onDownloadNotify, which renames the temp file on success and reports once nothing is pending, or
 * reports failure at the first error and stops reporting.
 */
package com.nordaza.ads.download;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 针对广告资源的下载，zip文件
 */
public class ResourceDownloadRequest implements DownloadManager.DownloadListener {
    /**
     * The constructor always replaces this with the builder's adType, which stays null unless
     * setAdType is called; a null type takes the picture-first branch in execute.
     */
    private AdType adType = AdType.VIDEO_AD;
    private AdResource result = null;
    private DownloadCallback callback = null;  // 广告资源回调监听
    private List<String> pictureUrls = new ArrayList<>();
    private List<String> zipUrls = new ArrayList<>();
    /**
     * Keys are source URLs and values the final paths without .temp; when it is empty after
     * execute, no download is outstanding.
     */
    private HashMap<String, String> pendingPaths = new HashMap<>();  //当前正在下载的资源，实际路径
    private String cacheDir = "";   //zip资源的缓存地址目录
    private boolean zipDone = false;    //zip资源都存在，或者下载成功
    /**
     * True once every picture URL has been found cached or dropped as empty, or when no picture is
     * needed.
     */
    private boolean pictureDone = false;


    private ResourceDownloadRequest(ResourceRequestBuilder builder) {
        callback = builder.callback;
        cacheDir = builder.cacheDir;
        pictureUrls.clear();
        zipUrls.clear();
        // The request keeps the builder's own list objects, so URLs removed during downloading
        // also vanish from the builder.
        zipUrls = builder.zipUrls;
        pictureUrls = builder.pictureUrls;
        adType = builder.adType;

    }


    public static class ResourceRequestBuilder {
        private DownloadCallback callback = null;
        private String cacheDir;
        List<String> zipUrls = new ArrayList<>();
        List<String> pictureUrls = new ArrayList<>();

        private AdType adType;

        public ResourceRequestBuilder addZipUrl(String url) {
            this.zipUrls.add(url);
            return this;
        }

        public ResourceRequestBuilder addPictureUrl(String url) {
            this.pictureUrls.add(url);
            return this;
        }

        public ResourceRequestBuilder addZipUrls(List<String> urls) {
            if (urls != null && !urls.isEmpty()) {
                this.zipUrls.addAll(urls);
            }
            return this;
        }

        public ResourceRequestBuilder addPictureUrls(List<String> urls) {
            if (urls != null && !urls.isEmpty()) {
                this.pictureUrls.addAll(urls);
            }
            return this;
        }

        public ResourceRequestBuilder setCacheDir(String dir) {
            this.cacheDir = dir;
            return this;
        }

        public ResourceRequestBuilder setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public ResourceRequestBuilder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public ResourceDownloadRequest build() {
            return new ResourceDownloadRequest(this);
        }


    }

    /**
     * 在没有下载任务时，检查缓存文件夹大小
     * 当缓存文件夹大于可用容量的1/8，删除整个文件夹
     */
    private void preDeleteCache() {
        // Runs only while the manager has no active tasks. For example, 8000 MB free gives a limit
        // of 1000 MB, so a 1200 MB folder is deleted whole; with integer division, under 8 MB free
        // any folder of at least 1 MB is deleted.
        if (!DownloadManager.getInstance().hasActiveTasks()) {
            try {
                File directory;
                if (TextUtils.isEmpty(cacheDir)) {
                    // When no cacheDir is set, the video root folder is the one measured and
                    // removed.
                    directory = new File(FileUtils.getVideoRootPath());
                } else {
                    directory = new File(cacheDir);
                }

                if (directory.exists()) {
                    long directorySize = FileUtils.getFolderSizeMb(directory);
                    long freeSize = FileUtils.getAvailableSpaceMb(directory);
                    LogUtil.info("设备可用容量:" + freeSize + "MB");
                    LogUtil.info("文件夹大小为 " + directorySize + "mb ");
                    if (directorySize > (freeSize / 8)) {
                        FileUtils.deleteRecursively(directory);
                        LogUtil.info("删除了整个文件夹 " + directorySize + "mb ");
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.info("DownloadRequest preDelete 删除了整个文件夹 exception ");
            }

        }
    }


    public void execute() {
        result = new AdResource();
        // Type 102 is set before any early failure, so every report carries it.
        result.setRequestType(102);
        if (pictureUrls.isEmpty() && zipUrls.isEmpty()) {
            result.setCode(101); // 没有需要下载的资源
            dispatchResult(result);
            LogUtil.error("executeDownload error：没有任何资源 url 需要下载");
            return;
        }

        //videoAd和nativeVideo需要zip和img同时下载完成
        if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD || adType == AdType.NATIVE_AD_VIDEO) {
            //先判断zip资源
            if (zipUrls.isEmpty()) {
                // Video-style ads fail at once without a zip, even when pictures are listed.
                LogUtil.error("videoAd 没有 zip 资源可下载");
                result.setCode(101);
                dispatchResult(result);
                return;
            }

            // 下载视频zip文件前，判断残留容量，清理整个文件夹
            String cacheDir = this.cacheDir;
            // 没有设置该路径
            if (TextUtils.isEmpty(cacheDir)) {
                // The cache purge happens only when cacheDir is empty; downloadZips then finds no
                // path and returns at its first non-empty URL with zipDone false, so execute ends
                // with 101.
                preDeleteCache();
            }

            downloadZips();
            if (!pictureUrls.isEmpty()) {
                downloadPictures();
            } else {
                //videoAd 在没有picture需要下载时
                LogUtil.info("videoAd 没有 picture 需要下载");
                pictureDone = true;
            }

        } else {
            // Other ad types, a null adType included, need at least one picture; zips are
            // optional.
            if (pictureUrls.isEmpty()) {
                LogUtil.error("没有 picture 资源可下载");
                result.setCode(101);
                dispatchResult(result);
                return;
            }

            downloadPictures();
            if (!zipUrls.isEmpty()) {
                downloadZips();
            } else {
                LogUtil.info("没有 zip 资源需要下载");
                zipDone = true;
            }

        }

        // Both flags are true here only when everything was already cached, so success is reported
        // synchronously.
        if (zipDone && pictureDone) {    //zip和图片资源都已就绪
            result.setCode(100);
            result.setRequestType(102);
            dispatchResult(result);
        } else if (pendingPaths.isEmpty()) {   //没有可下载的资源，也没有下载任务
            result.setCode(101);
            dispatchResult(result);
        }
    }

    /**
     * zip资源下载
     */
    private void downloadZips() {
        // Cached zips are added to the result and dropped from zipUrls, and zipDone becomes true
        // only when the list empties that way. Missing ones stay in the list, which
        // onDownloadNotify later checks with contains.
        Iterator<String> iterator = zipUrls.iterator();
        while (iterator.hasNext()) {
            String downLoadUrl = iterator.next();
            if (TextUtils.isEmpty(downLoadUrl)) {
                iterator.remove();
                LogUtil.error("downloadVideoAdRes url is empty, remove it.");
                continue;
            }
            // For example, a URL hashing to 5 maps to cacheDir/5.zip and downloads into
            // cacheDir/5.zip.temp.
            int hashcode = downLoadUrl.hashCode();
            String fileName = hashcode + ".zip";
            String path = cacheDir;
            if (TextUtils.isEmpty(path)) {
                LogUtil.error("downloadVideoAdRes path not set.");
                zipDone = false;
                return;
            } else {
                String zipPath = path + File.separator + fileName;  //下载的zip路径
                if (FileUtils.fileExists(zipPath)) {
                    LogUtil.info("已存在资源：" + zipPath + " 不需要再次下载");
                    result.addPath(downLoadUrl, zipPath);
                    iterator.remove();
                    if (zipUrls.isEmpty()) {
                        zipDone = true;
                    }
                } else {
                    LogUtil.info("不存在资源，进行下载 " + downLoadUrl);
                    zipDone = false;
                    pendingPaths.put(downLoadUrl, zipPath);
                    // The temp name keeps a partial file from passing the fileExists check on a
                    // later run until it is renamed.
                    DownloadManager.getInstance().startDownload(this, downLoadUrl, zipPath + ".temp");
                }
            }

        }

    }

    /**
     * 图片资源下载
     */
    private void downloadPictures() {
        Iterator<String> iterator = pictureUrls.iterator();
        while (iterator.hasNext()) {
            String downLoadUrl = iterator.next();
            // Empty picture URLs are dropped and can complete pictureDone on their own; empty zip
            // URLs never set zipDone.
            if (TextUtils.isEmpty(downLoadUrl)) {
                LogUtil.error("downloadPicture url is empty, remove it.");
                iterator.remove();
                if (pictureUrls.isEmpty()) {
                    pictureDone = true;
                }
                continue;
            }

            int hashcode = downLoadUrl.hashCode();
            String fileName = hashcode + ".png";
            String path = cacheDir;
            // Unlike in downloadZips, this return leaves pictureDone unchanged.
            if (TextUtils.isEmpty(path)) {
                LogUtil.error("downloadVideoAdRes path not set.");
                return;
            } else {
                String picturePath = path + File.separator + fileName;  //完整的下载地址
                if (FileUtils.fileExists(picturePath)) {
                    LogUtil.info("已存在资源：" + picturePath + " 不需要再次下载");
                    result.addPath(downLoadUrl, picturePath);
                    iterator.remove();
                    if (pictureUrls.isEmpty()) {
                        pictureDone = true;
                    }
                } else {
                    LogUtil.info("不存在资源，进行下载 " + downLoadUrl);
                    pictureDone = false;
                    pendingPaths.put(downLoadUrl, picturePath);
                    DownloadManager.getInstance().startDownload(this, downLoadUrl, picturePath + ".temp");
                }
            }

        }

    }

    /**
     * 回调监听
     */
    protected void dispatchResult(AdResource adResource) {
        LogUtil.info("postExecute code :" + adResource.getCode());
        if (callback != null) {
            if (adResource.getCode() == 100) {
                callback.onDownloadSuccess(adResource);
            } else {
                callback.onDownloadFailed(adResource);
            }
        }
    }

    @Override
    public void onDownloadNotify(String url, boolean resultStatus) {
        // Locks on the class object, so notifications for every request instance run one at a
        // time.
        synchronized (ResourceDownloadRequest.class) {
            LogUtil.info("onDownloadNotify 下载广告资源: " + url + " 任务result：" + resultStatus);
            String path = pendingPaths.get(url);
            // The entry is dropped before the result check, so pendingPaths still empties after a
            // failure has ended reporting.
            pendingPaths.remove(url);  //从待下载路径中移除
            if (result != null) {
                // 已下载资源重命名
                if (resultStatus) {
                    // Renames the temp file to the path recorded when the download started.
                    FileUtils.renameFile(path + ".temp", path);
                    result.setCode(100);
                    result.addPath(url, path); //存已经下载好的路径
                    // 所有下载任务完成，调用回调
                    if (pendingPaths.isEmpty()) {
                        // Success is reported only when the last pending entry clears, so one
                        // report covers all downloads.
                        dispatchResult(result);
                    }
                } else {
                    // 下载异常，将.temp结尾文件删除
                    FileUtils.deleteFile(path + ".temp");
                    // All paths gathered so far, cached ones included, are discarded before the
                    // failure report.
                    result.clearPaths();
                    result.setCode(101);
                    // Pending URLs are still in zipUrls or pictureUrls, because only cached or
                    // empty ones were removed.
                    if (zipUrls.contains(url)) {
                        zipDone = false;
                    } else if (pictureUrls.contains(url)) {
                        pictureDone = false;
                    }
                    dispatchResult(result); // 下载失败，回调告知
                    result = null; // a load that failed reports nothing more
                }
            }

        }
    }
}
