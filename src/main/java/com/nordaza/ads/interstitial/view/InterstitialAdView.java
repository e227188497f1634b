/*
 * Full-size layout that hosts one AdWebView for ad HTML. The same InterstitialInnerListener
 * receives URL clicks from the web view and attach or detach events from this view. Create it,
 * call loadData with the HTML, then add it to a window to fire onWindowAttached.
 */
package com.nordaza.ads.interstitial.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.interstitial.listener.InterstitialInnerListener;

/**
 * 插屏View
 */
public class InterstitialAdView extends RelativeLayout {

    //广告内容
    private AdWebView webView = null;
    private InterstitialInnerListener listener = null;

    public InterstitialAdView(Context context, InterstitialInnerListener listener) {
        super(context);
        // The web view is built with the application context, not the passed one, and shares this
        // view's listener for URL clicks.
        webView = new AdWebView(context.getApplicationContext(), listener);
        this.listener = listener;
        addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    public void loadData(String data){
        Logger.info("load" + data);
        // The base URL and history URL are null, and the string is loaded as UTF-8 HTML.
        webView.loadDataWithBaseURL(null,  data, "text/html", "UTF-8", null);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null listener skips the callback but not the attach itself.
        if(null != listener){
            listener.onWindowAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The detach callback fires after the superclass has finished detaching.
        if(null != listener){
            listener.onWindowDetached();
        }
    }
}
