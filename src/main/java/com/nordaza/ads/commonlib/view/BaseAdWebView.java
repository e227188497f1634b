package com.nordaza.ads.commonlib.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * Base WebView of the ad views.
 */
public class BaseAdWebView extends WebView {

    /**
     * Only the Context constructor exists, so this view cannot be inflated from XML.
     */
    public BaseAdWebView(Context context) {
        super(context);
    }
}
