/*
 * Hosts a banner ad. The layout builds one BannerWebView child and a BannerAd, and hands that ad's
 * BannerController this view and the given context so it can later push HTML through loadHtml.
 * Construction parses the ad unit ID, sets channel info, picks pixel sizes, then posts show and
 * loadAd to the main thread. The public visible flag is updated from view, window and screen
 * callbacks, and the controller's refresh timer reads it before fetching a new ad. Detaching from
 * the window closes the controller.
 */
package com.nordaza.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.nordaza.ads.banner.core.BannerAd;
import com.nordaza.ads.banner.core.BannerController;
import com.nordaza.ads.banner.listener.BannerAdListener;
import com.nordaza.ads.banner.view.BannerWebView;
import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.LogUtil;

public class BannerAdView extends RelativeLayout {

    private BannerWebView webView = null;

    private BannerController controller = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    public boolean visible = true;

    private int width = -1;
    private int height = -2;


    BannerAd bannerAd;

    /**
     * <p>创建一个BannerAdView。参考{@link #BannerAdView(Context context, String adUnitID, int viewWidth, int viewHeight)
     * BannerAdView(Context context, String adUnitID, int viewWidth, int viewHeight)}
     */
    public BannerAdView(Context context, String adUnitID) {
        super(context);

        // Set only when still unset; init below needs AppUtils.appContext to convert the default
        // 50 dp height into pixels.
        if(AppUtils.appContext == null){
            AppUtils.appContext = context.getApplicationContext();
        }

        // Passing -2 for both sizes makes init pick its defaults: screen width and 50 dp height.
        init(context, adUnitID, -2, -2);

    }

    /**
     * <p>创建一个BannerAdView
     * @param context Context
     * @param adUnitID 广告单元ID，在平台上取得。
     * @param viewWidth 广告View横向宽度像素，如果需广告显示自动适配父容器宽度，请参数该-1。
     * @param viewHeight 广告View的高度像素。
     */
    public BannerAdView(Context context, String adUnitID, int viewWidth, int viewHeight) {
        super(context);

        if(context != null){
            AppUtils.appContext = context.getApplicationContext();
        }

        init(context, adUnitID, viewWidth, viewHeight);
    }

    private void init(final Context context, final String adUnitID, int viewWidth, int viewHeight) {
        // The ID must split on '-' into exactly three parts: channel, sub-channel and slot.
        // Otherwise init returns early and leaves bannerAd, controller and webView null, which is
        // why later methods check for null.
        String[] splitID = adUnitID.split("-");
        if (splitID.length != 3) {
            LogUtil.error("Banner init adUnitID maybe not right.");
            return;
        }

        String channel = splitID[0];
        String subChannel = splitID[1];
        AdConfig.getInstance().setChannelInfo(channel, subChannel);
        // The slot is only checked here: a non-numeric third part is logged and setup goes on.
        // BannerController.preload parses it again when it sends the request.
        try {
            Integer.parseInt(splitID[2]);
        }catch (NumberFormatException e){
            LogUtil.error("Banner init adUnitID maybe not right. NumberFormatException");
        }


        // Any negative size means default. For example, the -2 from the short constructor becomes
        // 50 dp in pixels for the height and DeviceInfo.screenWidth for the width.
        if(viewHeight < 0){
            viewHeight = AppUtils.dpToPx(AppUtils.appContext, 50.0F);
        }
        this.height = viewHeight;
        if(viewWidth < 0){
            viewWidth = DeviceInfo.screenWidth;
        }
        this.width = viewWidth;

        bannerAd = new BannerAd(adUnitID, viewWidth, viewHeight);

        controller = bannerAd.getController();

        webView = new BannerWebView(context.getApplicationContext(),controller);
        addView(webView, this.width, this.height);
        controller.setBannerView(this);

        controller.setContext(context);

        // Posted rather than run inline, so it runs after the constructor returns. A setAdListener
        // call made right after construction on the main thread is then already in place before
        // the request starts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bannerAd.show();
                bannerAd.loadAd();
            }
        });

    }

    /**
     * <p>广告交互监听器，会在以下时机进行回调：
     *            展示广告失败
     *            显示广告
     *            用户点击广告
     *           关闭广告
     * @param listener 广告交互监听器。
     */
    public void setAdListener(final BannerAdListener listener) {
       if(bannerAd != null && listener != null){
           bannerAd.setAdListener(listener);
       }
    }



    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        LogUtil.info("onVisibilityChanged:" + (visibility == VISIBLE) + "");
        // Three callbacks write visible independently, so the last event wins; the refresh timer
        // also checks getVisibility itself.
        if (visibility == VISIBLE) {
            visible = true;
        } else {
            visible = false;
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if (screenState == SCREEN_STATE_OFF) {
            LogUtil.info("onScreenStateChanged SCREEN_STATE_OFF");
            visible = false;
        } else if (screenState == SCREEN_STATE_ON) {
            LogUtil.info("onScreenStateChanged SCREEN_STATE_ON");
            visible = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        LogUtil.info("onDetachedFromWindow ");

        visible = false;

        // Closing makes the controller hide this view, stop its refresh timer, tell the listener
        // and return to its initial state.
        if(controller != null){
            controller.onClose();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        LogUtil.info("onWindowVisibilityChanged:" + visibility);
        // 0 is View.VISIBLE.
        if (visibility == 0) {
            visible = true;
        } else {
            visible = false;
        }
    }

    /**
     * The controller calls this with adInfo.resourceUrl, which is loaded as HTML data with no base
     * URL. Nothing happens when init ended early.
     */
    public void loadHtml(String html) {
        if (webView != null)
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

    }
}
