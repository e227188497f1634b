package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 物料预加载完成状态
 */
public class StatePreLoaded extends State {

	private final StateMachine stateMachine;

	public StatePreLoaded(final StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	@Override
	public String toString() {
		return "StatePreLoaded.";
	}

	@Override
	public void onCommand(byte event, Object object) {
		Logger.info("statePreLoaded 预加载完成状态 : " + event);

		VideoController videoController = stateMachine.getVideoController();
		if (videoController == null) {
			Logger.error("StatePreLoaded VideoController is null.");
			return;
		}

		// 若物料过期
		if (videoController.adExpireTime > 0
				&& System.currentTimeMillis() - videoController.loadTime >= videoController.adExpireTime) {
			Logger.info("statePreLoaded 物料过期，重新请求ad");
			stateMachine.toLoading();
			videoController.cachedAd = null;
			videoController.requestAd();
			return;
		}

		// startshow 触发播放广告
		if (event == 1) {
			videoController.sendEvent((byte) 26);
		}

		// 物料 真正开始播放
		else if (event == 26) {
			String tempPath = videoController.getVideoAd().title;
			if (videoController.isVideoReady()) {
				if (tempPath.startsWith("file://") && 
					!FileUtils.exists(tempPath.replace("file://", ""))) {
					Logger.error("视频文件:" + tempPath + "不存在!");
					this.onCommand((byte) 25, null);
					return;
				}
				videoController.showAdView.playVideo(tempPath);
			}
			// Reached even when isVideoReady is false, so the state becomes playing without
			// playVideo being called.
			stateMachine.toPlaying();
		} else if (event == 25) {
			videoController.requestAdAgain();
		}
	}
}
