/*
 * Starting state of the machine: waits for a request command and, while waiting, accepts only
 * hide.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateIdle implements AdState {
	private StateMachine context;
	
	public StateIdle(StateMachine context) {
		this.context = context;
	}
	
	@Override
	public void handleCommand(byte command, Object param) {
		NativeAdController controller = context.getController();
		if(controller == null){
			LogUtil.error("stateIdle NativeAdController is null.");
			return;
		}
		// Commands 1 and 2 both start a request. The machine then moves to the request state so
		// that the response's command 3 or 4 is handled there.
		if(command == 2||command == 1){ // 请求广告
			controller.requestAd();
			context.toRequestState();
		}else if(command == 9){ // 隐藏广告
			controller.hide();
		}
	}
	
	@Override
	public String toString(){
    	return "StateIdle";
    }
}
