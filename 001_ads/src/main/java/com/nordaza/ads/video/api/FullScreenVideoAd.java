package com.nordaza.ads.video.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.video.core.VideoActivity;

/**
 * <strong>全屏视频广告类</strong>
 */
public class FullScreenVideoAd extends VideoAd{

    /**
     * 构造
     * 
     * @param activity
     * @param adUnitID
     */
    protected FullScreenVideoAd(final Activity activity, final String adUnitID) {
        // Passes true so the shared controller is set to full-screen mode before any listener or
        // window is attached.
        super(activity, adUnitID, true);
    }
    
    /**
     * 显示全屏视频广告
     * 
     * @param context
     */
    public void showVideo(Context context){
        if (context == null) {
            Logger.error("context is null");
            return;
        }
        // Below API 14 nothing is launched and no listener callback fires; the call only logs and
        // returns.
        if(android.os.Build.VERSION.SDK_INT < 14){
            Logger.error("暂时不支持android4.0以下机型");
            return;
        }
        // VideoActivity picks this ad up from a static field rather than from the intent, so it
        // must be set before startActivity.
        VideoActivity.videoAd = this;
        Intent intent = new Intent(context,VideoActivity.class);
        context.startActivity(intent);
    }
}
