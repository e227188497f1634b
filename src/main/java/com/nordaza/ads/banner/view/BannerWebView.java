package com.nordaza.ads.banner.view;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordaza.ads.banner.listener.WebViewUrlListener;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.view.BaseAdWebView;

/**
 * 横幅广告WebView：页面的每次跳转都交给监听器处理
 */
public class BannerWebView extends BaseAdWebView {

    private WebViewUrlListener listener = null;

    public BannerWebView(Context context, WebViewUrlListener listener) {
        super(context);
        this.listener = listener;
        setWebViewClient(new UrlWebViewClient());
    }

    private class UrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.info("shouldOverrideUrlLoading " + Uri.decode(url));
            // javascript: URLs load normally; every other URL goes to the listener and the WebView
            // does not load it, even with no listener.
            if (url.startsWith("javascript:")) {
                return false;
            }
            if (listener != null) {
                listener.handleUrl(url);
            }
            return true;
        }
    }
}
