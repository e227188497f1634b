package com.nordaza.ads.video.api;

import android.app.Activity;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.util.LogUtil;

public class VideoAdFactory {
    /**
     * 工厂方法，创建VideoAd对象
     *
     * @param activity activity
     * @param adUnitID 广告id
     * @param useFullScreenVideo 是否全屏播放，true为是， false为否
     */
    public VideoAd createVideoAd(Activity activity, String adUnitID, boolean useFullScreenVideo) {
        // The ID is expected as three dash-separated parts, with the third numeric. A wrong count
        // is only logged, and the ad is made without the channel info.
        String[] temp = adUnitID.split("-");
        if (temp.length != 3) {
            LogUtil.error("Video init adUnitID maybe not right.");
            return useFullScreenVideo ? new FullScreenVideoAd(activity, adUnitID) : new WindowVideoAd(activity, adUnitID);
        }
        String mainPid = temp[0];
        String subPid = temp[1];
        AdConfig.getInstance().setChannelInfo(mainPid, subPid);
        try {
            // The parsed number is discarded; the call only checks the format and logs on failure.
            Integer.parseInt(temp[2]);
        } catch (NumberFormatException e) {
            LogUtil.error("Video init adUnitID maybe not right. NumberFormatException");
        }

        if (useFullScreenVideo) {
            return new FullScreenVideoAd(activity, adUnitID);
        } else {
            return new WindowVideoAd(activity, adUnitID);
        }
    }
}
