package com.nordaza.ads.nativead;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.core.NativeAd;
import com.nordaza.ads.nativead.listener.NativeAdListener;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 管理本地信息流加载：
 * 1.单次最多请求20个广告
 */
public class NativeAdsManager {

    private AtomicInteger pendingCount;
    private final int adCount;
    private final String placementId;
    private boolean imagePreload = true;
    private LinkedList<NativeAd> adCache = new LinkedList<>();
    //加载监听器
    private LoadAdsListener loadListener;

    /**
     * Counts above 20 are clamped to 20; counts of zero or less are kept and make loadAds return
     * without loading.
     */
    public NativeAdsManager(String placementId, int adCount) {
        if (adCount <= 0) {
            Logger.error("NativeAdsManager ad count <= 0, can't deal");
        }
        if (adCount > 20) {
            Logger.error("NativeAdsManager request ad count > 20, change to MAX_LOAD_AD_COUNT");
            adCount = 20;
        }
        this.adCount = adCount;
        this.placementId = placementId;
    }

    /**
     * 不预加载图片资源
     */
    public void disableImageResourcePreload(){
        this.imagePreload = false;
    }

    /**
     * 判断是否开启图片预加载
     * @return 是否预加载图片
     */
    public boolean isImagePreloadEnabled(){
        return imagePreload;
    }

    /**
     * 拉取广告
     */
    public void loadAds(LoadAdsListener loadListener){
        // Locks on the class, not the instance, so loads and cache reads across all managers are
        // serialized.
        synchronized (NativeAdsManager.class){
            boolean disableImagePreload = !isImagePreloadEnabled();
            if(adCount <= 0){
                Logger.error("NativeAdsManager ad count <= 0, can't deal");
                return;
            }
            // The previous batch is cleared before the listener check, so a null listener still
            // empties the cache.
            if(null != adCache){
                adCache.clear();
            }
            if(null == loadListener){
                Logger.error("LoadAdsListener is null");
                return;
            }
            this.loadListener = loadListener;
            // One pending slot per ad; each success or failure counts down once, and the listener
            // fires when all have answered.
            pendingCount = new AtomicInteger(adCount);
            // Requests adCount ads one by one, e.g. adCount 5 starts 5 independent NativeAd loads.
            for (int i = adCount; i > 0 ; i--) {
                NativeAd nativeAd = new NativeAd(placementId);
                if(disableImagePreload){
                    nativeAd.disableImageResourcePreload();
                }
                nativeAd.setNativeAdListener(adListener);
                nativeAd.loadAd();
            }
        }
    }

    private NativeAdListener adListener = new NativeAdListener() {
        @Override
        public void onReceiveAd(NativeAd nativeAd) {
            adCache.offer(nativeAd);
            notifyAdReceived();
        }
        // Failures still count down so the batch completes; the reported count covers only
        // successes.
        @Override
        public void onFailed(NativeAd nativeAd, int errorCode) {
            //TODO 优化该错误追踪
            //ignore
            notifyAdReceived();
        }
    };

    /**
     * 拉取完成通知
     */
    private void notifyAdReceived(){
        Logger.info("notifyReceiveAd");
        // The listener fires once, on the reply that reaches zero; loadedCount may be 0 when every
        // ad failed.
        if(pendingCount.decrementAndGet() <= 0){
            //TODO 此处加锁或不加锁待定
            if(null != loadListener){
                Logger.info("notifyReceiveAd loadAdsListener onLoadedAds");
                int loadedCount = adCache.size();
                loadListener.onLoadedAds(placementId, loadedCount);
            }
        }
    }

    /**
     * 加载器
     * 广告全部成功或失败返回
     */
    public interface LoadAdsListener{
        /**
         * 获取广告接口
         * 注意:
         * 1.成功与失败都会回调
         *
         * @param placementId PlacementId
         * @param adsCount 有效广告数目
         */
        void onLoadedAds(String placementId, int adsCount);

    }

    /**
     * 从缓存队列中循环获取广告，队列为空时返回null
     */
    public NativeAd nextCacheAd(){
        // Rotates the cache: the head is returned and re-queued at the tail, e.g. A,B,C gives A
        // then B,C,A.
        synchronized (NativeAdsManager.class){
            if(null == loadListener || TextUtils.isEmpty(placementId)){
                Logger.error("you maybe not use NativeAdsManager loadAd(...) function before");
                return null;
            }
            NativeAd nativeAd = null;
            if(!adCache.isEmpty()){
                //获取
                nativeAd = adCache.pop();
                adCache.offer(nativeAd);
            }
            return nativeAd;
        }
    }

    /**
     * After release, nextCacheAd returns null until loadAds is called again.
     */
    public void release(){
        adCache.clear();
        loadListener = null;
    }

}
