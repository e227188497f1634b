/*
 * Waits for the outcome of requestAd: command 4 moves on and starts the image preload, command 3
 * returns to idle. Any other command is ignored.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateRequestAd implements AdState {

	private StateMachine context;

	public StateRequestAd(StateMachine context) {
		this.context = context;
	}

	@Override
	public void handleCommand(byte command, Object param) {

		NativeAdController controller = context.getController();
		if (controller == null) {
			LogUtil.error("StateRequestAd NativeAdController is null.");
			return;
		}

		if (command == 4) { // 有可用广告
			// The state changes before preloadAd, so the preload's command 5 or 10 reaches
			// StateReceiveAd.
			context.toReceiveState();
			controller.preloadAd();
		} else if (command == 3) { // 请求失败
			context.toIdleState();
		}
	}

	@Override
	public String toString(){
    	return "StateRequestAd";
    }
}
