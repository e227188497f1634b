/*
 * Holds one ad read from a server reply by JsonAdResponse.parseJson, which sets every public field
 * declared here along with the inherited slot, click-type and download fields.
 */
package com.nordaza.ads.bidding;

import java.util.ArrayList;
import java.util.List;

import com.nordaza.ads.request.AdItem;

public class AdBean extends AdItem {
    /**
     * 素材
     */
    public String resource;
    public int control;         // 点击按钮处理类型
    public int expired;         // 广告过期时间

    /**
     * When the reply omits "refresh" the parser stores -1 here, while showDuration and skipSeconds
     * fall back to 5.
     */
    public int refreshInterval; // 广告位刷新间隔
    public int showDuration;    // 演示多久
    public int skipSeconds;     // 几秒后才能跳过


    /**
     * These starting lists are replaced by parseStrings results, so after parsing a list is empty
     * rather than null when its key is absent.
     */
    public List<String> exposureUrls = new ArrayList<String>(); // 曝光上传地址
    public List<String> clickUrls = new ArrayList<String>();    // 点击上传地址
    public List<String> actionUrls = new ArrayList<String>();   // 动作上传地址
    public List<String> imageUrls = new ArrayList<String>();    // 图片地址

    public int logoPosition = 0;// 广告标志位置
    public String logoUrl;      // title logo地址
    public String title;        // 广告标题
    public String description;  // 广告描述
    public String deepUrl;      // 深层链接

    public String iconUrl;      // 广告图标
    public String buttonText;   // 按钮文字
    /**
     * Copied from the response's createTime while the body is parsed.
     */
    public long timestamp;      // 当前广告的获得时间
}
