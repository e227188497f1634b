package com.nordaza.ads.request;

/**
 * 广告请求回调接口
 */
public interface AdListener {

    /**
     * 广告请求返回
     *
     * @param adResponse 服务器返回的广告json 数据
     */
    void onReceiveResponse(AdResponse adResponse);

    /**
     * Also called with -1 when there is no response and 1 when the response is an HTTP error.
     */
    void onRequestFailed(AdLoader request, int error);
}
