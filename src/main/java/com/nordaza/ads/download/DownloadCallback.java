package com.nordaza.ads.download;

/**
 * Outcome of a ResourceDownloadRequest or ApkDownloadRequest.
 */
public interface DownloadCallback {

    /**
     * May be called synchronously from start when the APK is already cached.
     */
    void onDownloadSuccess(AdResource resource);

    void onDownloadFailed(AdResource resource);
}
