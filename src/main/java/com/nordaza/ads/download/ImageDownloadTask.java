/*
 * Fetches one image URL into a given directory, reusing a file already there, and reports to an
 * ImageDownloadCallback. start() runs downloadImage on the calling thread. That method names the
 * file from the hash of the decoded URL plus ".png" and reports a cached hit at once. Otherwise it
 * asks DownloadManager to fetch straight into that path and waits for onDownloadNotify. Code 100
 * means success and 101 failure.
 */
package com.nordaza.ads.download;

import android.net.Uri;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

import java.io.File;

/**
 *针对图片下载，特别是广告图片
 *下载并且存储到指定的路径中
 */
public class ImageDownloadTask implements DownloadManager.DownloadListener {
    ImageDownloadCallback callback = null;
    private String directory = "";
    private String url = "";
    private String filePath = "";

    private ImageDownloadTask() {

    }

    public ImageDownloadTask(ImageTaskBuilder builder) {
        callback = builder.callback;
        directory = builder.directory;
        // The URL is decoded once here, and the decoded text is both fetched and hashed for the
        // file name.
        decodeUrl(builder.url);
    }

    public static class ImageTaskBuilder {
        private String directory = "";
        private String url = "";
        private ImageDownloadCallback callback = null;

        public ImageTaskBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ImageTaskBuilder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public ImageTaskBuilder setCallback(ImageDownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public ImageDownloadTask build() {
            return new ImageDownloadTask(this);
        }
    }


    protected ImageDownloadResult runDownload(Void... params) {
        return downloadImage();
    }

    /**
     * 根据下载结果返回
     *
     * @param result ImageDownloadResult
     */
    protected void dispatchResult(ImageDownloadResult result) {
        // A failure passes this task itself to the callback instead of the result object.
        if (callback != null) {
            if (result.getCode() == 100) {
               callback.onImageDownloaded(result);
            } else {
                callback.onImageFailed(this);
            }
        }
    }

    public void start() {
        runDownload();
    }

    private ImageDownloadResult result = null;

    /**
     * 实际执行动作的方法，图片文件下载存储，返回下载结果
     *
     * @return ImageDownloadResult
     */
    private ImageDownloadResult downloadImage() {
        result = new ImageDownloadResult();

        // An empty URL returns 101 without calling dispatchResult, so the callback hears nothing.
        if (url.isEmpty()) {
            result.setCode(101);
            return result;
        }

        try {
            // A URL hashing to 77 lands at directory/77.png; a negative hash keeps its minus sign
            // in the name.
            int hashcode = url.hashCode();
            String fileName = hashcode + ".png";
            filePath = directory + File.separator + fileName;
            LogUtil.info("png path = " + filePath);
            if (FileUtils.fileExists(filePath)) {
                result.setCode(100);
                result.setPath(filePath);
                result.setCached(true);
                LogUtil.info("exist png path = " + filePath);
                dispatchResult(result);
            } else {
                // No .temp file is used here: the fetch writes the final path, and the result
                // returned to start() has no code yet.
                DownloadManager.getInstance().startDownload(this, url, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.info(e.toString());
            if (this.result != null) {
                result.setCode(101);
            }
            dispatchResult(result);
        }
        return result;
    }

    public String getUrl() {
        return url;
    }

    private void decodeUrl(String encodeUrl) {
        LogUtil.info("decode before " + encodeUrl);
        url = Uri.decode(encodeUrl);
        LogUtil.info("decode after " + encodeUrl);
    }

    /**
     * Success needs both the manager's flag and a filePath set by downloadImage; otherwise 101 is
     * reported.
     */
    @Override
    public void onDownloadNotify(String downloadUrl, boolean result) {
        LogUtil.info("onDownloadNotify " + downloadUrl + " " + result);
        if (this.result != null) {
            if (result && !TextUtils.isEmpty(filePath)) {
                this.result.setCode(100);
                this.result.setPath(filePath);
            } else {
                this.result.setCode(101);
            }
            dispatchResult(this.result);

        }
    }
}
