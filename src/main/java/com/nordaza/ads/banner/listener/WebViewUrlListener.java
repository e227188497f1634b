package com.nordaza.ads.banner.listener;

/**
 * 横幅WebView中的URL回调给广告控制器
 */
public interface WebViewUrlListener {

    //某个URL被加载
    public void handleUrl(String url);

}
