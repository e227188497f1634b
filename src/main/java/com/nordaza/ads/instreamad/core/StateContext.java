/*
 * Holds one instance of each ad state plus the controller they share, tracks the current and
 * previous state, and hands every event to whichever state is current. The to... methods only swap
 * the current state; they run no entry or exit logic.
 */
package com.nordaza.ads.instreamad.core;

/**
 * 状态机管理者
 */
public class StateContext {

	// 状态机所处的状态
	State	idleState;
	State	downloadingState;
	State	playingState;
	State	preLoadedState;
	State	suspendState;
	State	currentState;
	State	previousState;

	/**
	 * States fetch the controller lazily through getController, so assigning it last still
	 * works.
	 */
	public StateContext(InStreamAdController videoController) {
		idleState = new IdleState(this);
		downloadingState = new LoadingState(this);
		playingState = new StatePlaying(this);
		preLoadedState = new StatePreLoaded(this);
		suspendState = new StateSuspend(this);
		currentState = idleState;
		previousState = idleState;
		this.videoController = videoController;
	}

	public InStreamAdController getController() {
		return videoController;
	}

	InStreamAdController	videoController;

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

	public void changeState(State toState) {
		// The state being left is saved in previousState first; no handler runs during the switch.
		previousState = currentState;
		currentState = toState;
	}

	public void sendEvent(byte event) {
		sendEvent(event, null);
	}

	public void sendEvent(byte event, Object obj) {
		// The one-argument form passes null, so a handler must cope with a null payload.
		currentState.handleEvent(event, obj);
	}
}
