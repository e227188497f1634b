/*
 * Handles commands while an APK is downloading. Hide (9) hides the view; a click (7) goes to
 * controller.handleClick, which reports it and, when a download is already running for that URL,
 * shows a toast.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateDownloading implements AdState {

	private StateMachine context;
	
	public StateDownloading(StateMachine context) {
		this.context = context;
	}
	
    @Override
    public String toString(){
    	return "StateDownloading";
    }
    
	@Override
	public void handleCommand(byte command, Object param) {
		NativeAdController controller = context.getController();
		if(controller == null){
			LogUtil.error("stateIdle NativeAdController is null.");
			return;
		}
		if(command == 9){ // 隐藏广告
			controller.hide();
		}else if(command == 7){ // 点击广告
	        controller.handleClick();
		}
	}
}
