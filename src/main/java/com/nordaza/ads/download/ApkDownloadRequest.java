/*
 * Gets the APK for an ad, either from a file already in the APK folder or by downloading it
 * through the shared DownloadManager, and reports the outcome once to a DownloadCallback as an
 * AdResource with request type 100. start() first names the file from the hash of fileUrl through
 * checkApkExists. On a hit it reports a cached result at once; on a miss it hands the decoded url
 * and that bare file name to DownloadManager, which later calls onDownloadNotify. fileName set by
 * checkApkExists is reused when the download ends, so it must run before startDownload.
 */
package com.nordaza.ads.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

import java.io.File;

/**
 * 针对Apk下载，处理下载流程
 * 下载到指定目录中
 */
public class ApkDownloadRequest implements DownloadManager.DownloadListener {
    private String prefix = "安装包";
    private String fileName = "";
    private int requestType = 100;
    private String apkPath;

    DownloadCallback listener = null;
    Context context;
    String url;
    String fileUrl; // its hash names the file, as the controllers look for it: the click URL as given, before macros and decoding
    private AdResource result;

    private ApkDownloadRequest() {

    }

    public ApkDownloadRequest(ApkRequestBuilder builder) {
        listener = builder.listener;
        context = builder.context;
        // The builder may leave prefix null, which replaces the default; checkApkExists then adds
        // no prefix.
        prefix = builder.prefix;

        decodeUrl(builder.url);
        // Without setFileUrl, the raw url (not its decoded form) names the file.
        fileUrl = builder.fileUrl != null ? builder.fileUrl : builder.url;
    }


    public static class ApkRequestBuilder {
        String url;
        DownloadCallback listener;
        Context context;
        String prefix;
        String fileUrl;

        public ApkRequestBuilder(Context mContext) {
            context = mContext;
        }

        public ApkRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /** The click URL as given, when the URL to download has its macros filled. */
        public ApkRequestBuilder setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
            return this;
        }

        public ApkRequestBuilder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public ApkRequestBuilder setListener(DownloadCallback listener) {
            this.listener = listener;
            return this;
        }

        public ApkDownloadRequest build() {
            return new ApkDownloadRequest(this);
        }
    }

    /**
     * Code 100 counts as success; any other code, including 101, goes to onDownloadFailed, and
     * nothing is reported when no listener was set.
     */
    protected void dispatchResult(AdResource adResource) {

        if (listener != null) {
            if (adResource.getCode() == 100) {
                listener.onDownloadSuccess(adResource);
            } else {
                listener.onDownloadFailed(adResource);
            }
        }
    }

    public void start() {
        result = new AdResource();
        result.setRequestType(requestType);

        // url here is the decoded value; an empty or null one fails at once with 101 and nothing
        // is downloaded.
        if (TextUtils.isEmpty(url)) {
            result.setCode(101);
            dispatchResult(result);
            return;
        }

        if (checkApkExists(fileUrl)) {
            result.setCode(100);
            result.addPath(fileUrl, apkPath);
            result.setCached(true);
            LogUtil.info("exist apk path = " + apkPath);
            dispatchResult(result);
        } else {
            // Only the file name is passed as the download path; the manager picks its task type
            // because this listener is an ApkDownloadRequest.
            DownloadManager.getInstance().startDownload(this, url, fileName);
        }
    }


    /**
     * 检查下载好的文件是否存在
     */
    public boolean checkApkExists(String downloadUrl) {
        // Names the file after the hash, then prepends prefix when set: with prefix "ad_" and a
        // hash of -42 the name is "ad_-42安装包.apk". It also sets apkPath, which start() reads on a
        // hit.
        int hashcode = downloadUrl.hashCode();
        fileName = hashcode + "安装包" + ".apk";
        if (!TextUtils.isEmpty(prefix)) {
            fileName = prefix + fileName;
        }

        apkPath = FileUtils.getApkRootPath() + File.separator + fileName;
        LogUtil.info("apk path = " + apkPath);

        return FileUtils.fileExists(apkPath);
    }

    /**
     * Percent-decodes with Uri.decode; the decoded form is what gets downloaded, while fileUrl
     * keeps naming the file.
     */
    public void decodeUrl(String encodeUrl) {
        LogUtil.info("decode before " + encodeUrl);
        url = Uri.decode(encodeUrl);
        LogUtil.info("decode after " + encodeUrl);
    }

    /**
     * DownloadManager calls this for the decoded url; it reports only once start() has created
     * result, and it rebuilds the path from the same fileName that checkApkExists chose.
     */
    @Override
    public void onDownloadNotify(String downloadUrl, boolean result) {
        LogUtil.info("下载资源任务：onDownloadNotify " + downloadUrl + " " + result);
        if (result) {
            if (this.result != null) {
                LogUtil.info("下载Apk任务完成");
                this.result.setCode(100);

                this.result.addPath(fileUrl, FileUtils.getApkRootPath() + File.separator + fileName);
                dispatchResult(this.result);

            }
        } else {
            if (this.result != null) {
                this.result.setCode(101);
                dispatchResult(this.result);
            }
        }
    }
}
