/*
 * Receives AdResourceLoader's result: onFailure when its code is 101, onSuccess otherwise.
 */
package com.nordaza.ads.request;

import com.nordaza.ads.download.AdResource;

public interface ResourceCallback {
    void onSuccess(AdResource result);
    void onFailure(AdResource result);
}
