package com.nordaza.ads.download;

/**
 * Result of an ImageDownloadTask: code 100 success or 101 failure, the local path, and whether
 * it came from the cache.
 */
public class ImageDownloadResult {

    private int code;
    private String path;
    /**
     * Stays false unless setCached(true) marks the image as served from the cache instead of
     * fetched.
     */
    private boolean cached = false;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
