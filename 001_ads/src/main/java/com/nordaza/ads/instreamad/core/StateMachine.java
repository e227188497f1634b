package com.nordaza.ads.instreamad.core;

import com.nordaza.ads.commonlib.core.CommandListener;

/**
 * 状态机管理者
 */
public class StateMachine {

	// 状态机所处的状态
	CommandListener	idleState;
	CommandListener	downloadingState;
	CommandListener	playingState;
	CommandListener	preLoadedState;
	CommandListener	suspendState;
	/**
	 * Only currentState and previousState change after construction, and every event goes to
	 * currentState.
	 */
	CommandListener	currentState;
	CommandListener	previousState;

	/**
	 * States fetch the controller lazily through getVideoController, so assigning it last still
	 * works.
	 */
	public StateMachine(VideoController videoController) {
		idleState = new StateIdle(this);
		downloadingState = new StateLoading(this);
		playingState = new StatePlaying(this);
		preLoadedState = new StatePreLoaded(this);
		suspendState = new StateSuspend(this);
		currentState = idleState;
		previousState = idleState;
		this.videoController = videoController;
	}

	public VideoController getVideoController() {
		return videoController;
	}

	VideoController	videoController;

	public void toIdle() {
		changeState(idleState);
	}

	public void toLoading() {
		changeState(downloadingState);
	}

	public void toPlaying() {
		changeState(playingState);
	}

	public void toPreLoaded() {
		changeState(preLoadedState);
	}

	/**
	 * There is no same-state check, so repeating a transition leaves previousState equal to
	 * currentState.
	 */
	public void changeState(CommandListener toState) {
		previousState = currentState;
		currentState = toState;
	}

	public void sendEvent(byte event) {
		// The one-argument form passes a null payload.
		sendEvent(event, null);
	}

	public void sendEvent(byte event, Object obj) {
		currentState.onCommand(event, obj);
	}
}
