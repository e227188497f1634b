package com.nordaza.ads.video.api;

import android.app.Activity;

import com.nordaza.ads.commonlib.SdkConfig;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * <strong>视频广告工厂类</strong>
 */
public class VideoAdFactory {
    
    /**
     * 创建视频广告
     * 
     * @param activity
     * @param adUnitID
     * @param fullscreen
     * @return 视频广告对象
     */
    public VideoAd createVideoAd(Activity activity, String adUnitID, boolean fullscreen) {
        // Expects three dash-separated parts; a wrong count only logs, and fewer than two parts
        // then throws ArrayIndexOutOfBoundsException below.
        String[] idStrs = adUnitID.split("-");
        if (idStrs.length != 3) {
            Logger.error("Video init adUnitID maybe not right.");
        }
        String appID = idStrs[0];
        String slotID = idStrs[1];
        // The first two parts are stored as app and slot IDs before the third part is checked.
        SdkConfig.getInstance().setUserData(appID, slotID);
        // 校验数字格式
        try {
            // The third part must be an integer, as in "a-b-12"; a bad value is only logged and
            // the ad is still created.
            Integer.parseInt(idStrs[2]);
        } catch (NumberFormatException exp) {
            Logger.error("Video init adUnitID maybe not right. NumberFormatException");
        }

        if(fullscreen){
            return new FullScreenVideoAd(activity, adUnitID);
        }else{
            return new WindowVideoAd(activity, adUnitID);
        }
    }
}
