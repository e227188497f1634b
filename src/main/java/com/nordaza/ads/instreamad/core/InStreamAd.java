/*
 * Public entry point for an in-stream ad. It parses the ad unit ID, creates one
 * InStreamAdController, and forwards loading, showing, lifecycle and listener calls to it. loadAd
 * asks the controller to reuse or fetch an ad, while showAd attaches a full-size ShowAdView to the
 * caller's container and then asks the controller to show. The controller is created only when the
 * ID splits into three dash-separated parts, so the public methods that use it check it for null
 * first. The controller calls back into release when the ad finishes or fails to play.
 */
package com.nordaza.ads.instreamad.core;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.Ad;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.instreamad.InStreamAdService;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;
import com.nordaza.ads.instreamad.view.ShowAdView;

public class InStreamAd implements Ad
{
    private Activity activity;
    protected String adUnitID = "";
    protected InStreamAdController controller = null;
    private InStreamAdListener adListener;
    
    /**
     * 视频容器（挂在它的上面）
     */
    private ShowAdView adView = null;
    protected ViewGroup adContainer = null;
    
    /**
     * Expects an ID shaped like channel-secret-slot, for example "c1-s2-7". The first two parts
     * become the channel info in AdConfig, and the third should be an integer that the controller
     * reads again as the slot. With any other number of parts the constructor returns before
     * creating the controller, so later calls return early or report not ready.
     */
    public InStreamAd(Activity activity, String adUnitID)
    {
        this.activity = activity;
        this.adUnitID = adUnitID;
        if (activity != null)
        {
            // Stores the application context globally; loadAd reads it for the Wi-Fi check.
            AppUtils.appContext = activity.getApplicationContext();
        }
        
        String[] params = this.adUnitID.split("-");
        if (params.length != 3)
        {
            LogUtil.error("Banner init adUnitID maybe not right.");
            return;
        }
        
        String channelId = params[0];
        String appSecret = params[1];
        
        AdConfig.getInstance().setChannelInfo(channelId, appSecret);
        
        // A non-numeric slot part is only logged and the controller is still created; getAdSlotId
        // later returns -1 for it, so requestAd sends nothing.
        try
        {
            Integer.parseInt(params[2]);
        }
        catch (NumberFormatException e)
        {
            LogUtil.error("Banner init adUnitID maybe not right. NumberFormatException");
        }
        
        // 将贴片广告处理实例与广告实例进行绑定
        controller = new InStreamAdController(activity, this);
        controller.setActivity(this.activity);
    }
    
    public void setAdListener(InStreamAdListener adListener)
    {
        // Keeps the listener here for loadAd's own Wi-Fi failure, and hands it to the controller,
        // which reports the remaining events.
        this.adListener = adListener;
        if (controller != null)
        {
            controller.setListener(adListener);
        }
    }
    
    private RelativeLayout createVideoView(Activity activity, ViewGroup container)
    {
        LogUtil.info("createVideoView");
        // Creating the view registers the controller as its listener and click listener through
        // setAdView, so the controller must already exist here.
        adView = new ShowAdView(activity);
        
        controller.setAdView(adView);
        controller.setActivity(activity);
        
        return adView;
    }
    
    /**
     * [Summary] 展示广告的入口
     */
    public void showAd(Activity activity, ViewGroup container)
    {
        // Rejects a null activity, pre-4.0 devices, a missing controller, and a controller that
        // already has a view attached. Otherwise it attaches the view before sending the show
        // request, so a later resource-ready event in the loading state finds adView set and
        // triggers display.
        if (activity == null)
        {
            LogUtil.error("context is null");
            return;
        }
        
        // 暂时不支持android 4.0以下机型
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            LogUtil.error("暂时不支持android 4.0以下机型");
            return;
        }
        
        if (controller == null)
        {
            LogUtil.error("当前贴片广告已经被使用，不能重复使用");
            return;
        }
        
        // controller.adView stays set until the controller's notifyAdFinished clears it, so a
        // second showAd during playback is ignored.
        if (controller != null && controller.adView != null)
        {
            LogUtil.info("当前贴片广告处于展示中，不能重复添加");
            return;
        }
        
        attachAdView(activity, container);
        controller.requestShow();
    }
    
    /**
     * 从屏幕范围移除
     */
    private void removeAdView()
    {
        // adContainer is set only by attachAdView, so before the first showAd there is nothing to
        // remove.
        if (adContainer != null)
        {
            adContainer.removeView(adView);
        }
    }
    
    /**
     * [Summary] 将广告展示的view添加到容器上
     * @param activity 上下文环境
     * @param container 屏幕/父布局
     */
    private void attachAdView(Activity activity, ViewGroup container)
    {
        // The container is remembered for removeAdView, and MATCH_PARENT makes the ad view fill
        // it.
        adContainer = container;
        adContainer.addView(getOrCreateAdView(activity, container), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * 获取广告的Layout，没有时先创建
     */
    private RelativeLayout getOrCreateAdView(Activity activity, ViewGroup container)
    {
        // Reuses an existing view. Either way the activity is refreshed on the controller, because
        // createRequest and the APK install read it from there.
        if (adView == null)
        {
            // 创建对应类型的Layout
            createVideoView(activity, container);
        }
        
        if (controller != null)
        {
            controller.setActivity(activity);
        }
        return adView;
    }

    
    /**
     * [Summary] 按home键回到桌面时调用
     */
    public void onPause()
    {
        if (controller != null)
        {
            // 23 is the controller's code for becoming invisible; the controller clears its
            // resumed flag and forwards the command to the current state.
            controller.onVisibilityChanged(23);
        }
    }
    
    /**
     * [Summary] 回到活动页面时调用
     */
    public void onResume()
    {
        if (controller != null)
        {
            controller.onVisibilityChanged(24);
        }
    }
    
    /**
     * [Summary] 摧毁activity时调用,释放资源
     */
    public void onDestroy()
    {
        release();
    }
    
    /* (non-Javadoc)
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdType() */
    @Override
    public AdType getAdType()
    {
        return AdType.INSTREAM_AD;
    }

    /* (non-Javadoc)
     * @see com.nordaza.ads.commonlib.ad.Ad#loadAd() */
    @Override
    public void loadAd()
    {
        // Unless InStreamAdService.allowNonWifiLoad is set, loading without Wi-Fi fails at once
        // with code 402 and no request is made.
        if (!InStreamAdService.allowNonWifiLoad && !NetworkUtils.isWifi(AppUtils.appContext))
        {
            LogUtil.info("未连接Wi-Fi, 不进行加载");
            if (adListener != null)
            {
                adListener.onLoadFailed(402);
            }
            return;
        }
        
        if (controller == null)
        {
            LogUtil.error("当前贴片广告已经被消耗，不能重复使用");
            return;
        }
        
        // play reuses a still-valid held response, or clears it and starts a new request.
        controller.play();
    }
    
    public boolean isReady()
    {
        if (controller != null)
        {
            // Ready means a response is held, it has not been played to completion or failed, and
            // it has not passed its expiry.
            return controller.isAdValid();
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdUnitID() */
    @Override
    public String getAdUnitID()
    {
        return adUnitID;
    }
    
    /* (non-Javadoc)
     * @see com.nordaza.ads.commonlib.ad.Ad#setAdUnitID(java.lang.String) */
    @Override
    public void setAdUnitID(String adUnitID)
    {
        this.adUnitID = adUnitID;
    }
    
    /* (non-Javadoc)
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdWidth() */
    @Override
    public int getAdWidth()
    {
        return 0;
    }
    
    /* (non-Javadoc)
     * @see com.nordaza.ads.commonlib.ad.Ad#getAdHeight() */
    @Override
    public int getAdHeight()
    {
        return 0;
    }
    
    /**
     * 移除并释放广告视图
     */
    public void release()
    {
        // Only detaches this object's view and drops its reference; the controller's own adView
        // and state are left unchanged.
        removeAdView();
        adView = null;
    }
}
