package com.nordaza.ads.download;

/**
 * Outcome of an ImageDownloadTask.
 */
public interface ImageDownloadCallback {

    /**
     * Called once a download finishes; the result carries the local path the controller decodes.
     */
    void onImageDownloaded(ImageDownloadResult result);

    /**
     * On failure only the task is passed, so the URL has to be read from it.
     */
    void onImageFailed(ImageDownloadTask task);
}
