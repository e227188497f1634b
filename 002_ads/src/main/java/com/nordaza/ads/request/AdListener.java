package com.nordaza.ads.bidding;

/**
 * 广告请求回调接口
 */
public interface AdRequestListener {

    /**
     * 广告请求返回
     *
     * @param adResponse 服务器返回的广告json 数据
     */
    void onResponse(AdResponse adResponse);

    /**
     * Also called with -1 when there is no response and 1 when the response is an HTTP error.
     */
    void onError(AdRequest request, int error);
}
