package com.nordaza.ads.download;

import java.util.HashMap;

/**
 * Result of a download request: code 100 success or 101 failure, the request type (102 ad
 * resources, 100 APK), whether the files came from the cache, and the local path of each URL.
 */
public class AdResource {

    private int code;
    private int requestType;
    /**
     * code stays 0, which is neither 100 nor 101, until setCode is called.
     */
    private boolean cached = false;
    /**
     * Keyed by URL; adding the same URL again replaces its path.
     */
    private HashMap<String, String> paths = new HashMap<>();

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }

    public void addPath(String url, String path) {
        paths.put(url, path);
    }

    /**
     * Returns null for a URL that has no recorded path.
     */
    public String getFilePath(String url) {
        return paths.get(url);
    }

    public void clearPaths() {
        paths.clear();
    }
}
