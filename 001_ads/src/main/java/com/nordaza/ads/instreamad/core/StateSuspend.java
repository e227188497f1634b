package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.commonlib.util.Logger;

public class StateSuspend extends State {

	private final StateMachine	stateMachine;

	public StateSuspend(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	@Override
	public String toString() {
		return "StateSuspend.";
	}

	/**
	 * Apart from the null-controller log, every event is ignored while suspended.
	 */
	@Override
	public void onCommand(byte event, Object object) {

		VideoController videoController = stateMachine.getVideoController();
		if (videoController == null) {
			Logger.error("StateSuspend VideoController is null.");
			return;
		}
	}
}
