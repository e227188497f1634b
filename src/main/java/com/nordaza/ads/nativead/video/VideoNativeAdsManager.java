/*
 * Loads a batch of video native ads for one placement and hands them out in rotation. loadAds
 * clears earlier results and starts one VideoNativeAd per requested slot, tracking them in
 * loadingAds and pendingCount. Each success or failure callback from the current batch decrements
 * the counter, and successes are queued in ads. When the counter reaches zero, the LoadAdsListener
 * gets the number received. loadAds and nextCacheAd lock on the class object, so all managers
 * share that lock.
 */
package com.nordaza.ads.nativead.video;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频信息流广告获取
 */
public class VideoNativeAdsManager {
    /**
     * Upper bound on requests per batch; the constructor clamps larger counts to it.
     */
    private final static int MAX_LOAD_AD_COUNT = 20;
    private final String placementId;
    private final int adCount;
    private LoadAdsListener listener;
    private LinkedList<VideoNativeAd> ads = new LinkedList<>();
    /**
     * Ads of the current batch still waiting for a callback; removing an ad from here is what
     * counts it, so a second callback for the same ad is ignored.
     */
    private LinkedList<VideoNativeAd> loadingAds = new LinkedList<>();
    private AtomicInteger pendingCount;

    /**
     * @param placementId 广告位id
     * @param adCount 请求的广告个数，超过20个时按20个处理
     */
    public VideoNativeAdsManager(String placementId, int adCount) {
        // A count of zero or less is only logged here; loadAds later refuses to start a batch.
        if (adCount <=0) {
            LogUtil.error("VideoNativeAdsManager ad count <= 0, can't deal");
        }

        if (adCount > MAX_LOAD_AD_COUNT) {
            LogUtil.error("VideoNativeAdsManager request ad count > 20, change to MAX_LOAD_AD_COUNT");
            adCount = MAX_LOAD_AD_COUNT;
        }

        this.adCount = adCount;
        this.placementId = placementId;
    }

    /**
     * 设置loadAds回调接口
     * 这个回调中处理更新列表逻辑，后续使用{@link #nextCacheAd()}获取广告
     */
    public void loadAds(LoadAdsListener listener) {
        synchronized (VideoNativeAdsManager.class) {
            if (adCount <= 0) {
                LogUtil.error("VideoNativeAdsManager ad count <= 0, can't deal");
                return;
            }

            if (ads != null) {
                ads.clear();
            }

            if (listener == null) {
                LogUtil.error("LoadAdsListener is null");
                return;
            }
            this.listener = listener;
            // Starts at the batch size and reaches zero after one callback per ad of this batch.
            pendingCount = new AtomicInteger(adCount);
            // Ads still loading from an earlier call drop out of tracking here, so their later
            // callbacks are ignored.
            loadingAds.clear();
            int count = adCount;
            while (count-- > 0) {
                VideoNativeAd videoNativeAd = new VideoNativeAd(placementId);
                videoNativeAd.setNativeAdListener(adListener);
                loadingAds.add(videoNativeAd);
                // The ad is added to loadingAds before loading starts, so a callback that arrives
                // at once is still recognised.
                videoNativeAd.loadAd();
            }
        }
    }

    /**
     * 获取已缓存广告视频
     */
    public VideoNativeAd nextCacheAd() {
        synchronized (VideoNativeAdsManager.class) {
            // Returns null until loadAds has stored a listener, and again after release clears it.
            if (listener == null
                    || TextUtils.isEmpty(placementId)
            ) {
                LogUtil.error("you maybe not use VideoNativeAdsManager loadAd(...) function before");
                return null;
            }

            VideoNativeAd ad = null;
            if (!ads.isEmpty()) {
                // Rotates the queue: the head is returned and moved to the tail, so with ads A, B
                // and C successive calls return A, B, C, A.
                ad = ads.pop();
                ads.offer(ad);
            }

            return ad;
        }
    }

    private VideoNativeAdListener adListener = new VideoNativeAdListener() {

        @Override
        public void onDisplayAd(VideoNativeAd ad) {

        }

        @Override
        public void onClickAd(VideoNativeAd ad) {

        }

        @Override
        public void onReceiveAd(VideoNativeAd ad) {
            // Ads of an earlier loadAds call are not part of this batch.
            if (!loadingAds.remove(ad)) {
                return;
            }
            // Queued in arrival order, not request order.
            ads.offer(ad);
            notifyAdReceived();
        }

        @Override
        public void onFailed(VideoNativeAd ad, int errCode) {
            if (!loadingAds.remove(ad)) {
                return;
            }
            // Failures count toward the batch too, so the listener fires even when every request
            // fails, with a count of 0.
            notifyAdReceived();
        }
    };

    /**
     * 每个广告请求结束时调用，全部请求结束后回调{@link LoadAdsListener#onLoadedAds(String, int)}
     */
    private void notifyAdReceived() {
        LogUtil.info("notifyReceiveAd");
        // Only ads of the current batch get here, each once, so the listener fires once per batch.
        if (pendingCount.decrementAndGet() <= 0 && listener != null) {
            LogUtil.info("notifyReceiveAd loadAdsListener onLoadedAds");
            // The number of ads available, e.g. 5 requested and 3 received gives 3.
            int cnt = ads.size();
            listener.onLoadedAds(placementId, cnt);
        }
    }

    /**
     * 释放list数据
     */
    public void release() {
        // After this, nextCacheAd returns null and a finishing batch notifies no one.
        ads.clear();
        listener = null;
    }

    /**
     * 设置loadAds回调
     */
    public interface LoadAdsListener {
        /**
         * ad加载完成回调
         *
         * @param placementId   广告位id
         * @param adsSize       加载成功的广告个数
         */
        void onLoadedAds(String placementId, int adsSize);
    }
}
