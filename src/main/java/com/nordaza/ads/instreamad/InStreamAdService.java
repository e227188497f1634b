package com.nordaza.ads.instreamad;

/**
 * <strong>贴片广告服务类</strong>
 */
public class InStreamAdService {

    /** 全局控制 贴片广告是否显示"查看详情" */
    public static boolean detailTextEnabled = true;

    /** 全局控制 贴片广告是否显示倒计时进度条 */
    public static boolean progressBarEnabled = true;

    /** 全局控制 非Wi-Fi网络下是否加载贴片广告 */
    public static boolean allowNonWifiLoad = false;
}
