package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * 状态机管理者: holds one instance of each state and sends every event to the current one.
 */
public class StateMachine {

    State idleState;
    State loadingState;
    State waitingPlayState;
    State preDownloadingState;
    State preLoadedState;
    State playingState;
    State suspendState;
    State downloadApkState;
    State currentState;
    State previousState;

    VideoAdController controller;

    public StateMachine(VideoAdController controller) {
        this.controller = controller;
        idleState = new StateIdle(this);
        loadingState = new StateLoading(this);
        waitingPlayState = new StateLoadingWaitingPlay(this);
        preDownloadingState = new StatePreDownloading(this);
        preLoadedState = new StatePreLoaded(this);
        playingState = new StatePlaying(this);
        suspendState = new StateSuspend(this);
        downloadApkState = new DownloadApkState(this);
        currentState = idleState;
        previousState = idleState;
    }

    public VideoAdController getController() {
        return controller;
    }

    public void enterIdleState() {
        changeState(idleState);
    }

    public void setStateLoading() {
        changeState(loadingState);
    }

    public void enterWaitingPlayState() {
        changeState(waitingPlayState);
    }

    public void enterPreDownloadingState() {
        changeState(preDownloadingState);
    }

    public void setStatePreLoaded() {
        changeState(preLoadedState);
    }

    public void setStatePlaying() {
        changeState(playingState);
    }

    public void setStateSuspend() {
        changeState(suspendState);
    }

    /**
     * Returns to the state that was current before the last change.
     */
    public void exitDownloadApkState() {
        changeState(previousState);
    }

    public void changeState(State toState) {
        LogUtil.info("changeState " + toState.toString());
        previousState = currentState;
        currentState = toState;
    }

    public void sendEvent(byte event) {
        sendEvent(event, null);
    }

    public void sendEvent(byte event, Object obj) {
        currentState.handleEvent(event, obj);
    }
}
