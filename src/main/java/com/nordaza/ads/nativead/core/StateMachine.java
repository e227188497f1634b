package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

/**
 * Holds one instance of each state and sends every command to the current one.
 */
public class StateMachine {
    NativeAdController controller;
    AdState idleState;
    AdState requestAdState;
    AdState receiveAdState;
    AdState displayState;
    AdState downloadingState;
    AdState installState;
    AdState currentState;

    public StateMachine(NativeAdController controller) {
        this.controller = controller;
        this.idleState = new StateIdle(this);
        this.requestAdState = new StateRequestAd(this);
        this.receiveAdState = new StateReceiveAd(this);
        this.displayState = new StateDisplay(this);
        this.downloadingState = new StateDownloading(this);
        this.installState = new StateInstall(this);
        this.currentState = idleState;
    }

    public NativeAdController getController() {
        return controller;
    }

    public void toIdleState() {
        changeState(idleState);
    }

    public void toRequestState() {
        changeState(requestAdState);
    }

    public void toReceiveState() {
        changeState(receiveAdState);
    }

    public void toDisplayState() {
        changeState(displayState);
    }

    public void toDownloadingState() {
        changeState(downloadingState);
    }

    public void toInstallState() {
        changeState(installState);
    }

    private void changeState(AdState nextState) {
        LogUtil.debug("changeState " + nextState.toString());
        currentState = nextState;
    }

    public void handleCommand(byte command, Object param) {
        currentState.handleCommand(command, param);
    }
}
