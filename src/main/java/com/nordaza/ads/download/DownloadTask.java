package com.nordaza.ads.download;

/**
 * One download run by DownloadManager, which reads its result when it calls onTaskFinished.
 */
public interface DownloadTask {

    String getUrl();

    /**
     * Read once the task finishes; both tasks report false until then.
     */
    Boolean getResult();

    void execute();
}
