package com.nordaza.ads.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields shared by every parsed ad (AdBean, VideoAdBean); the URL lists start empty.
 */
public class AdItem {
    public int adSlotId;        // 广告位id
    public int clickType;       // 点击行为: 1 下载, 2 网页
    /**
     * AdBean declares its own clickUrls, which hides this one.
     */
    public List<String> clickUrls = new ArrayList<String>();   // 点击上报地址
    public List<String> downloadUrls = new ArrayList<String>(); // 点击跳转地址
}
