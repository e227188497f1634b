/*
 * Maps URLs from the end-page web view to actions by their scheme prefix, mostly by forwarding
 * them to an optional EndPageListener. The checks form an else-if chain, so only the first
 * matching prefix acts and "http" also catches "https" links. The open and dplink schemes launch
 * an app directly with the web view's context; the other actions are skipped when no listener is
 * set. The same listener answers the orientation and player-property queries.
 */
package com.nordaza.ads.video.core;

import android.net.Uri;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

import org.json.JSONObject;

public class WebViewUrlHandler {

    private VideoWebView webView = null;

    public WebViewUrlHandler(VideoWebView webView) {
        this.webView = webView;
    }


    /**
     * 根据 WebView 内不同的 url 做相应的操作
     */
    public void handleUrl(String url) {
        // The url must not be null, since startsWith is called on it directly.
        if (url.startsWith("video://close")) {  // 关闭视频
            if (endPageListener != null) {
                endPageListener.onClose();
            }
        } else if (url.startsWith("video://replay")) {  // 重播
            if (endPageListener != null) {
                endPageListener.onReplayVideo();
            }
        } else if (url.startsWith("http")) { // 跳转至落地页
            if (endPageListener != null) {
                endPageListener.openLandingPage(url);
                endPageListener.onStatClick(1);
            }
        } else if (url.startsWith("download://")) {
            String downloadUrl = url.replace("download://", "");
            LogUtil.info("DownloadUrl - " + downloadUrl);
            if (endPageListener != null) {
                endPageListener.processDownloadClick(downloadUrl);
            }
        } else if (url.startsWith("open://")) {
            String packageName = url.replace("open://", "");
            // The app is launched even without a listener, and no click is recorded for this
            // scheme.
            AppUtils.launchApp(webView.getContext(),packageName);
        } else if (url.startsWith("market://")) {
            if (webView != null) {
                // The market URL is opened with the application context only when webView is set,
                // while the click is recorded whenever a listener exists.
                AppUtils.openUrl(AppUtils.appContext, url);
            }
            if (endPageListener != null) {
                endPageListener.onStatClick(null);  // 记录 CTA 点击行为
            }
        } else if (url.startsWith("dplink://")) {
            // The whole URL is percent-decoded before the prefix is removed, so an encoded "%3D"
            // reaches launchApp as "=".
            String decodedUrl = Uri.decode(url).replace("dplink://",""); // 解码掉 url 中的 &url= 之类的
            AppUtils.launchApp(webView.getContext(),decodedUrl);
            if (endPageListener != null) {
                endPageListener.onStatClick(null);  // 记录 CTA 点击行为
                endPageListener.onLaunchApp(null); // dplink 点击，跳转至深度链接页
            }
        } else if (url.startsWith("senddata://")) {
            // The decoded text is passed on unparsed; any JSON handling happens in the listener.
            String jsonData = Uri.decode(url).replace("senddata://","");
            if (endPageListener != null) {
                endPageListener.onSendData(jsonData);
            }
        }
    }

    /**
     * 通知广告已完成广告页面的加载
     */
    public void notifyPageFinished() {
        if (endPageListener != null) {
            endPageListener.onPageFinished(null);
        }
    }

    /**
     * Stays null until setEndPageListener is called, and every method checks it before use.
     */
    private EndPageListener endPageListener = null;

    public void setEndPageListener(EndPageListener endPageListener) {
        this.endPageListener = endPageListener;
    }

    public boolean isLandscapeInFullVideo() {
        if (endPageListener != null) {
            // Both landscape and fullscreen must hold; with no listener the method logs and
            // returns false.
            if (endPageListener.isLandscape() && endPageListener.isFullScreen()) { // 处于横屏并且当前在全屏模式
                return true;
            }
        } else {
            LogUtil.error("isLandScapeInFullVideo mWebviewListener is null");
        }
        return false;
    }

    public JSONObject getPlayerProperties() {
        if (endPageListener != null) {
            // Returns null when no listener has been set.
            return endPageListener.getJSData();
        }
        return null;
    }


}
