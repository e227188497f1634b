package com.nordaza.ads.bidding;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed ad. Tracking URL lists keep their macro placeholders until AdResponse2 replaces them
 * per report.
 */
public class VideoAd extends AdItem {

    public String vendorId;

    public String title;

    public int  productId;

    public String videoName;

    public String webTemplateUrl;

    public String webResourceUrl;

    public String deepUrl;

    public String videoFileUrl;

    //广告时长
    public int videoDuration;

    //是否可跳过
    public int videoControl;

    //播放几秒后可跳过
    public int videoSkip;

    /**
     * Lists start empty; parsing replaces them with lists from parseStrings.
     */
    public List<String> videoExposureUrls = new ArrayList<>();

    public List<String> imageExposureUrls = new ArrayList<>();

    public List<String> imageClickUrls = new ArrayList<>();

    public List<String> actionUrls = new ArrayList<>();

    public String productName;

    public String imageUrl;

    public int expiredTime;

    public int logoPosition = 0;

    public String logoUrl;

    public Bitmap logoBitmap;

    public boolean autoRotate = false;//是否自动旋转


    @Override
    public String toString() {
        // The label " vender_id " is printed with no value after it.
        return "ad_id " + adSlotId  + " vender_id " +  " product_id " + productId +
                " v_name " + videoName + "web_temp " + webTemplateUrl + " web_res "
                + webResourceUrl + " deep_url " + deepUrl + " v_file " + videoFileUrl
                + " v_duration " + videoDuration + " v_control " + videoControl +" auto_rotate " +
                autoRotate;
    }
}
