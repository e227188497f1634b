/*
 * Handles commands after installApk has been called. Command 8 (install done) returns to the
 * display state; the package name is only logged. Clicks go to handleClick and hide hides the
 * view.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateInstall implements AdState {

	private StateMachine context;
	
	public StateInstall(StateMachine context) {
		this.context = context;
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
		}else if(command == 8){ // 安装完成
			// The param is cast to String without a type check; onNotify passes it unchanged.
			String packageName = (String)param;
			LogUtil.info("install done "+packageName);
			context.toDisplayState();
		}else if(command == 7){ // 点击广告
			controller.handleClick();
		}
	}
	
	@Override
	public String toString(){
    	return "StateInstall";
    }
}
