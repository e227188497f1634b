/*
 * Loads a batch of native ads for one ad unit and keeps the ones that arrive in a queue that
 * callers cycle through. loadAds creates adCount NativeAd objects that share one listener and
 * tracks them in loadingAds. Each success or failure removes its ad from that list, successes join
 * adQueue, and a shared countdown reports completion to LoadAdsListener with the number that
 * failed. loadAds and nextCacheAd lock on the class object, so all manager instances share one
 * lock.
 */
package com.nordaza.ads.nativead;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.core.NativeAd;
import com.nordaza.ads.nativead.listener.NativeAdListener;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeAdsManager {

    /**
     * load ad listener
     */
    public interface LoadAdsListener {
        /**
         * load ad complete callback
         * @param adUnitId the ad unit id of the request
         * @param failedCount how many of the requested ads were not loaded
         */
        void onLoadedAds(String adUnitId, int failedCount);
    }

    private boolean preloadEnabled = true;
    private boolean imagePreload = true;

    /**
     * Only affects ads created by later loadAds calls, which then call disableImageResourcePreload
     * on each new NativeAd.
     */
    public void disableImageResourcePreload() {
        preloadEnabled = false;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    public boolean isImagePreloadEnabled(){
        return preloadEnabled;
    }

    private LinkedList<NativeAd> adQueue = new LinkedList<NativeAd>();
    private LinkedList<NativeAd> adCache = new LinkedList<>();
    private LinkedList<NativeAd> loadingAds = new LinkedList<>();
    private final String adUnitId;
    private final int adCount;
    private LoadAdsListener loadListener;
    private AtomicInteger pendingCount;

    /**
     *
     * @param adUnitId input param = channel + '-' + adSlotName + '-' + adSlotId
     * @param adCount the count of ads to load
     */
    public NativeAdsManager(String adUnitId, int adCount) {
        // A count of zero or less is only logged and kept, so every later loadAds returns without
        // loading; counts above 20 are lowered, for example 35 becomes 20.
        if (adCount <= 0) {
            LogUtil.error("NativeAdsManager ad count <= 0, can't deal");
        }
        if (adCount > 20) {
            LogUtil.error("NativeAdsManager request ad count > 20, change to MAX_LOAD_AD_COUNT");
            adCount = 20;
        }
        this.adCount = adCount;
        this.adUnitId = adUnitId;
    }

    /**
     * 开始获取广告
     * @param listener 获取广告回调监听
     */
    public void loadAds(LoadAdsListener listener) {
        synchronized (NativeAdsManager.class) {
            if (adCount <= 0) {
                LogUtil.error("NativeAdsManager ad count <= 0, can't deal");
                return;
            }
            // The queue is emptied before the listener check, so a call with a null listener still
            // drops the previous batch's ads.
            if (adQueue != null) {
                adQueue.clear();
            }
            if (listener == null) {
                LogUtil.error("LoadAdsListener is null");
                return;
            }

            this.loadListener = listener;
            // A fresh counter and a cleared loadingAds start a new batch, so callbacks from ads of
            // an earlier call find nothing to remove and are ignored.
            this.pendingCount = new AtomicInteger(adCount);
            loadingAds.clear();
            for (int i = adCount; i > 0; i--) {
                NativeAd ad = new NativeAd(adUnitId);
                if (!isPreloadEnabled()) {
                    ad.disableImageResourcePreload();
                }
                ad.setNativeAdListener(adListener);
                loadingAds.add(ad);
                ad.loadAd();
            }
        }

    }

    /**
     * 获取下一个缓存广告,并将其移到队尾
     * @return 缓存广告,没有缓存时为null
     */
    public NativeAd nextCacheAd() {
        synchronized (NativeAdsManager.class) {
            // Returns null before a loadAds call that set a listener, and after release, since
            // both leave loadListener null.
            if (loadListener == null || TextUtils.isEmpty(adUnitId)) {
                LogUtil.error("you maybe not use NativeAdsManager loadAd(...) function before");
                return null;
            }
            NativeAd ad = null;
            // Rotates the queue: with [A, B, C] the call returns A and leaves [B, C, A], so
            // repeated calls cycle and no ad is ever removed; an empty queue gives null.
            if (!adQueue.isEmpty()) {
                ad = adQueue.pop();
                adQueue.offer(ad);
            }
            return ad;
        }

    }

    /**
     * native ad listener, for native ad load and click
     */
    private NativeAdListener adListener = new NativeAdListener() {
        @Override
        public void onReceiveAd(NativeAd nativeAd) {
            // Ads of an earlier loadAds call are not part of this batch.
            if (!loadingAds.remove(nativeAd)) {
                return;
            }
            adQueue.offer(nativeAd);
            notifyReceiveAd();
        }

        @Override
        public void onFailed(NativeAd nativeAd, int errCode) {
            // A failed ad still counts down the batch but is not queued.
            if (!loadingAds.remove(nativeAd)) {
                return;
            }
            notifyReceiveAd();
        }

        @Override
        public void onClickAd(NativeAd nativeAd) {}

    };

    private void notifyReceiveAd() {
        LogUtil.info("notifyReceiveAd");
        // Each ad of the batch leaves loadingAds only once, so the count reaches zero at most once
        // per batch and the listener is told then. failedCount is adCount minus the queue size:
        // with 5 requested and 3 received it reports 2.
        int cnt = pendingCount.decrementAndGet();
        if (cnt <= 0) {
            if (loadListener != null) {
                LogUtil.info("notifyReceiveAd loadAdsListener onLoadedAds");
                int failedCount = adCount - adQueue.size();
                loadListener.onLoadedAds(adUnitId, failedCount);
            }

        }
    }

    /**
     * 拉取完成通知
     */
    private void notifyAdReceived(){
        Logger.info("notifyReceiveAd");
        if(pendingCount.decrementAndGet() <= 0){
            //TODO 此处加锁或不加锁待定
            if(null != loadListener){
                Logger.info("notifyReceiveAd loadAdsListener onLoadedAds");
                int loadedCount = adCache.size();
                loadListener.onLoadedAds(adUnitId, loadedCount);
            }
        }
    }

    /**
     * 清除无用资源
     */
    public void release() {
        // Ads still loading remain in loadingAds and can still join the queue, but completion is
        // no longer reported because loadListener is null.
        adQueue.clear();
        loadListener = null;
    }
}
