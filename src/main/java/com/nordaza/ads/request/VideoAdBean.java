/*
 * Carries one parsed ad. NewReportProvider fills it from JSON, AdResourceLoader reads its URLs to
 * locate and unzip the downloaded files, and ReportTask builds requests from its URL lists. The
 * lists start empty, so the parser can addAll to them.
 */
package com.nordaza.ads.request;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class VideoAdBean extends AdItem {

    public String vendorId;

    public String title;

    public int  productId;

    public String videoName;

    /**
     * Holds the "web_temp" template zip URL in the shown parser, not a picture.
     */
    public String imageUrl;

    public String materialUrl;

    public String packageName;

    public String videoUrl;

    //广告时长
    public int videoDuration;

    //是否可跳过
    public int videoControl;

    //播放几秒后可跳过
    public int videoSkip;

    public List<String> videoExposureUrls = new ArrayList<>();

    public List<String> imageExposureUrls = new ArrayList<>();

    public List<String> imageClickUrls = new ArrayList<>();

    public List<String> actionUrls = new ArrayList<>();

    public String productName;

    public String pictureUrl;

    public Bitmap picture;

    public String resourceLocalPath;

    public String endPagePath;

    public int expireMinutes;

    public int logoPosition = 0;

    public String logoUrl;

    public Bitmap logoBitmap;

    public boolean autoRotate = false;//是否自动旋转


    @Override
    public String toString() {
        // Labels values mostly by their JSON keys, for example imageUrl as "web_temp" and adSlotId
        // as "ad_id".
        return "ad_id " + adSlotId  + " vender_id " + vendorId + " product_id " + productId +
                " v_name " + videoName + "web_temp " + imageUrl + " web_res "
                + materialUrl + " deep_url " + packageName + " v_file " + videoUrl
                + " v_duration " + videoDuration + " v_control " + videoControl +" auto_rotate " +
                autoRotate;
    }

    public String downloadPrefix;
}
