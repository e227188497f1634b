/*
 * Handles commands after ad data has arrived, while images preload. Command 5 delivers the ad to
 * the listener, command 10 reports a preload failure, and command 1 shows the view and moves to
 * display.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.download.AdResource;

public class StateReceiveAd implements AdState {

	private StateMachine context;

	public StateReceiveAd(StateMachine context) {
		this.context = context;
	}

	@Override
	public void handleCommand(byte command, Object param) {
		NativeAdController controller = context.getController();
		if (controller == null) {
			LogUtil.error("StateReceiveAd NativeAdController is null.");
			return;
		}
		if (command == 5) { // 广告缓存完毕
			// Any non-AdResource param, null included, falls back to onPreloadDone, which builds
			// the image paths itself.
			if (param != null && param instanceof AdResource) {
				controller.onPreloadDoneWithResolver((AdResource) param);
			} else {
				controller.onPreloadDone();
			}

		} else if (command == 1) {// 显示广告
			controller.show();
			context.toDisplayState();
		} else if (command == 10) { // 预加载失败
			controller.preloadFailed();
		}
	}

	 @Override
	 public String toString(){
	    	return "StateReceiveAd";
	    }
}
