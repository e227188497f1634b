package com.nordaza.ads.bidding;

import com.nordaza.ads.bidding.download.AdLoadResult;

/**
 * Result of an ad load; AdResourceLoader calls onFailure when the result code is 101 and onSuccess
 * otherwise.
 */
public interface AdCallback {
    void onSuccess(AdLoadResult result);
    void onFailure(AdLoadResult result);
}
