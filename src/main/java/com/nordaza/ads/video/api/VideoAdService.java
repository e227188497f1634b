/*
 * Hands out video ads through one shared VideoAdFactory, created lazily on the first request, for
 * either a full-screen or a window display mode. It also defines the integer codes passed through
 * listener callbacks and a global switch for the small window's close button. Both creator methods
 * lock on the class, so the factory is built only once even when first calls overlap. The boolean
 * passed to the factory selects the mode, and the result is cast to the matching ad type.
 */
package com.nordaza.ads.video.api;

import android.app.Activity;

/**
 * <strong>视频广告服务类</strong>
 */
public class VideoAdService {
    
    /** 播放结束 */
    public final static int PLAYDONE = 207;
    /** 下载完成点击安装 */
    public final static int INSTALL_APK_DONE = 211;
    /** 播放结束，跳过按钮点击后的回调*/
    public final static int PLAYDONE_SKIPVIDEO = 212;
    /** 打开应用 */
    public final static int LAUNCH_APP = 205;
    /** 打开网页 */
    public final static int OPEN_WEB = 206;
    /** 点击结束页关闭按钮后的回调 */
    public final static int PLAYDONE_CLOSEDETAIL = 208;
    /** 点击下载 */
    public final static int CLICK_DOWNLOAD = 209;
    /** 没有视频 */
    public final static int ERROR_NO_VIDEO = 204;
    /** 下载失败时的错误码 */
    public final static int ERROR_DOWNLOAD = 400;
    /** 播放视频失败时的错误码 */
    public final static int ERROR_PLAYING_VIDEO = 401;
    /** 当自动播放时，自动播放失败的错误码 */
    public final static int ERROR_AUTO_PLAY = 403;
    /** 手动下载失败时的错误码 */
    public final static int ERROR_MANUAL_DOWNLOAD = 404;
    /** 点击关闭按钮的回调 */
    public final static int CLOSE_VIDEO = 402;
    /** 空响应 */
    public final static int BLANK_RESPONSE = 201;
    public final static int BACK_AMOUNT_RESPONSE = 202;
    
    /** 广告工厂类 */
    private static VideoAdFactory mVideoFactory;

    /**
     * 创建全屏视频广告
     * 
     * @param activity
     * @param adUnitID
     * @return
     */
    public static FullScreenVideoAd createFullModelVideoAd(final Activity activity, final String adUnitID) {
        // The class lock covers both the null check with creation and the factory call, so
        // concurrent callers share one factory instance.
        synchronized (VideoAdService.class){
            if (mVideoFactory == null){
                mVideoFactory = new VideoAdFactory();
            }
            // Passing true asks the factory for the full-screen kind; if the returned object is
            // not a FullScreenVideoAd, the cast throws ClassCastException.
            return (FullScreenVideoAd) mVideoFactory.createVideoAd(activity, adUnitID, true);
        }
    }
    
    /**
     * 创建窗口视频广告
     * 
     * @param activity
     * @param adUnitID
     * @return
     */
    public static WindowVideoAd createWindowModelVideoAd(final Activity activity, final String adUnitID) {
        synchronized (VideoAdService.class){
            if (mVideoFactory == null){
                mVideoFactory = new VideoAdFactory();
            }
            // Passing false selects the window kind, which is cast to WindowVideoAd under the same
            // lock as above.
            return (WindowVideoAd) mVideoFactory.createVideoAd(activity, adUnitID, false);
        }
    }

    /** 全局控制 视频小窗口是否有关闭按钮 */
    public static boolean isCloseVideoEnable = false;
    
    /**
     * 视频小窗口是否可以关闭
     * 
     * @param b
     */
    public static void setCloseVideoEnable(boolean b) {
        isCloseVideoEnable = b;
    }
}
