/*
 * Callbacks for a touch on the video area and finished buffering.
 */
package com.nordaza.ads.instreamad.listener;

public interface VideoClickListener {

	/**
	 * 手指触摸视频区域
	 */
	void onTouchDown();
	
	
	/**
	 * 视频缓冲完毕
	 */
	void onVideoPrepared();
	
}
