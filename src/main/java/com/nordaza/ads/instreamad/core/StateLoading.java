/*
 * Handles events while an ad is loading. Event 4 requests an ad, or starts downloads if a response
 * is already held. Event 27 starts resource downloads. Event 5 marks loading as finished and moves
 * the machine to the pre-loaded state.
 */
package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.bidding.ReportTask;
import com.nordaza.ads.commonlib.util.Logger;

public class StateLoading extends State {

	private final StateContext	stateMachine;

	public StateLoading(StateContext stateMachine) {
		this.stateMachine = stateMachine;
	}

	@Override
	public String toString() {
		return "StateLoading";
	}

	@Override
	public void handleEvent(byte event, Object object) {

		InStreamAdController videoController = stateMachine.getController();
		if (videoController == null) {
			Logger.error("StateLoading VideoController is null.");
			return;
		}

		if (event == 5) {
			// The state is switched before executeCommand and notifyLoadSuccess, so any event sent
			// through the context during those calls goes to the pre-loaded state.
			stateMachine.toPreLoaded();
			if (videoController.adView != null) {
				videoController.executeCommand((byte) 1);
			}
			ReportTask.playEndTime = System.currentTimeMillis();
			videoController.notifyLoadSuccess();
		}

		if (event == 4) {
			if (videoController.adResponse == null) {
				Logger.info("stateLoading 还没有广告先请求广告");
				videoController.requestAd();
				videoController.resendFailedReports();
			} else {
				Logger.info("stateLoading 已经有广告直接下载");
				// Re-enters this handler as event 27, so an existing response takes the same
				// download path as a direct event 27.
				this.handleEvent((byte) 27,
				videoController.adResponse);
			}
		}
		else if (event == 27) {
			videoController.startResourceDownloads();
		}
	}
}
