/*
 * A WebView that hosts an ad page. It enables JavaScript and DOM storage and sends each navigation
 * that is not a javascript: URL to a WebViewUrlHandler. It talks to the page by loading
 * javascript: URLs that call functions on Bid_M. When a page finishes, it notifies the handler and
 * marks the page loaded. It then posts three tasks to the main thread: the scene switch, a
 * deep-link installed-app check and the player properties.
 */
package com.nordaza.ads.video.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;

public class VideoWebView extends WebView {

    private WebViewUrlHandler controller = null;

    /**
     * Settings are applied before setup, so the client and URL handler are installed on a view
     * that is already configured.
     */
    public VideoWebView(Context applicationContext, EndPageListener listener)
    {
        super(applicationContext);
        initSettings();
        setup(listener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings()
    {
        WebSettings webSettings = getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        // Pages loaded from file URLs may not read other files or web content; these setters exist
        // only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        setHorizontalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    protected void setup(EndPageListener listener)
    {
        // The handler gets this view, and the end-page listener is handed to it rather than kept
        // here.
        controller = new WebViewUrlHandler(this);
        controller.setEndPageListener(listener);
        setWebViewClient(new VideoWebViewClient());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    private boolean pageLoaded = false;
    private class VideoWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url)
        {
            Logger.info("shouldOverrideUrlLoading " + Uri.decode(url));
            // Returning false lets the WebView run javascript: URLs itself; every other URL goes
            // to the handler, and the load is cancelled.
            if (url.startsWith("javascript:"))
            {
                return false;
            }

            controller.handleUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            controller.notifyPageFinished();
            // The flag must be set before onPageReady, since switchDisplayMode returns early while
            // it is false.
            pageLoaded = true;
            onPageReady();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description,
                                    final String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            super.onReceivedSslError(view, handler, error);
        }
    }

    public void setDeepLink(String deepLink) { this.deepLink = deepLink; }
    /**
     * Empty by default, so no installed-app check runs until setDeepLink supplies a value.
     */
    private String deepLink = "";
    private void onPageReady()
    {
        switchDisplayMode();

        // Tells the page when the deep-link target app is installed
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(deepLink)) {
                    String hostPackageName = deepLink.replace("open://", "");
                    if(AppUtils.isAppInstalled(getContext(), hostPackageName)) {
                        loadUrl("javascript:Bid_M.parasitifer({'status':'dplink'});");
                    }
                }
            }
        });

        // The main-thread handler runs posts in order, so the scene switch runs first, then the
        // deep-link message, then setData.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendJsData();
            }
        });
    }

    private void sendJsData()
    {
        // The text from toString becomes the call's argument as is; for example, {"a":1} yields
        // javascript:Bid_M.setData({"a":1});.
        String data = controller.getPlayerProperties().toString();
        Logger.info("setJsData " + data);
        String urlStr = "javascript:Bid_M.setData(" + data + ");";
        loadUrl(urlStr);
    }

    public void switchDisplayMode() {
        if (!pageLoaded) {
            return;
        }
        // The orientation is read when the posted task runs on the main thread, not when this
        // method is called; landscape full video gives scene 2, anything else gives 1.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("setVideoDisplayMode isLandScapeInFullVideo " + controller.isLandscapeInFullVideo());
                int mode = controller.isLandscapeInFullVideo() ? 2 : 1;
                String urlStr = "javascript:Bid_M.switchScenes(" + mode + ");";
                loadUrl(urlStr);
            }
        });
    }

    /**
     * Bound to the main looper, so posted page calls run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
}
