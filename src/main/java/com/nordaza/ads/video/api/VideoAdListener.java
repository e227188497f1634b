package com.nordaza.ads.video.api;

/**
 * <strong>视频广告事件监听类</strong>
 */
public interface VideoAdListener {
    
    /**
     * 广告加载成功
     * 
     * @param videoAd
     */
    void onLoadSuccess(final VideoAd videoAd);
    
    /**
     * 广告加载失败
     * 
     * @param videoAd
     * @param errorCode
     */
    void onLoadFailed(final VideoAd videoAd, int errorCode);
    
    /**
     * 播放结束
     * 
     * @param videoAd
     * @param playDoneType
     */
    void onVideoAdFinished(final VideoAd videoAd, int playDoneType);
    
    /**
     * 播放失败
     * 
     * @param videoAd
     * @param errorCode
     */
    void onPlayError(final VideoAd videoAd, int errorCode);
    
    /**
     * 预设播放就绪
     * 
     * @param videoAd
     */
    void onReadyPlay(final VideoAd videoAd);
    
    /**
     * 点击事件
     * 
     * @param clickType
     */
    void onClickAd(int clickType);
}
