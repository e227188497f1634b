/*
 * Web view for ad HTML that hands link navigations to an InterstitialInnerListener instead of
 * loading them. The constructor calls setup, which stores the listener and installs the
 * intercepting client, so every navigation after construction goes through
 * shouldOverrideUrlLoading.
 */
package com.nordaza.ads.interstitial.view;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.view.BaseAdWebView;
import com.nordaza.ads.interstitial.listener.InterstitialInnerListener;

public class AdWebView extends BaseAdWebView {

    private InterstitialInnerListener listener = null;

    public AdWebView(Context context, InterstitialInnerListener listener) {
        super(context);
        setup(listener);
    }

    /**
     * Runs inside the constructor right after super(context), so the client is set before any
     * content is loaded.
     */
    protected void setup(InterstitialInnerListener listener){
        this.listener = listener;
        setWebViewClient(new UrlWebViewClient());
    }

    private class UrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.info("shouldOverrideUrlLoading "+ Uri.decode(url));
            // Returning false lets the WebView run javascript: URLs itself; any other URL, such as
            // a tapped http link, is reported to the listener and blocked by returning true, so
            // the ad page stays in place.
            if(url.startsWith("javascript:")){
                return false;
            }
            // With a null listener the URL is still blocked; it is only not reported.
            if(null != listener){
                listener.onUrlClicked(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
