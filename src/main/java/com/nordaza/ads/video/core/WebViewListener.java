/*
 * Callback contract for a web-based ad view: lifecycle and result callbacks taking an ad object,
 * URL-load notice, and autoplay, landscape and JSON ad-data queries.
 */
package com.nordaza.ads.video.core;

import org.json.JSONObject;

public interface WebViewListener {

    void onStart();

    void onStop();

    void onClickEvent(Object adBean);

    void onReady(Object adBean);

    void onLoadFailed(Object adBean);

    void onComplete(Object adBean);

    void onPlayError(Object adBean);

    void onClose();

    boolean isAutoPlay();

    boolean isLandscape();

    JSONObject getAdData();

    void onUrlLoad(String urlString);

}
