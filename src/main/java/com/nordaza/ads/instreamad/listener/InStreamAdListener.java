package com.nordaza.ads.instreamad.listener;

/**
 * 广告结果回调
 */
public interface InStreamAdListener {

	/**
	 * 广告请求成功
	 */
	public void onLoadedSuccess();

	/**
	 * 广告请求失败
	 * 
	 * @param errorCode
	 *            失败Code
	 */
	public void onLoadFailed(int errorCode);

	/**
	 * 广告点击
	 */
	public void onAdClick();

	/**
	 * 广告播放结束
	 */
	public void onAdFinished();

	/**
	 * 广告播放出错
	 * 
	 * @param errorCode
	 *            失败Code
	 */
	public void onAdError(int errorCode);
}
