/*
 * Holds one instance of each of the six ad states for a controller and forwards each event to the
 * current one. Each state reads the controller from the machine and calls the to... methods to
 * move on. changeState keeps the replaced state in previousState. Events run on the caller's
 * thread with no locking.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.ad.AdState;
import com.nordaza.ads.commonlib.util.LogUtil;

public class StateMachine {
    VideoNativeAdController controller;
    AdState idleState;
    AdState requestAdState;
    AdState receiveAdState;
    AdState displayState;
    AdState playingState;
    AdState installState;
    /**
     * These initializers run while idleState is still null, so the constructor assigns both fields
     * again after the states exist.
     */
    AdState currentState = idleState;
    AdState previousState = idleState;

    public StateMachine(VideoNativeAdController controller) {
        this.controller = controller;
        this.idleState = new StateIdle(this);
        this.requestAdState = new StateRequestAd(this);
        this.receiveAdState = new StateReceiveAd(this);
        this.displayState = new StateDisplay(this);
        this.playingState = new StatePlaying(this);
        this.installState = new StateInstall(this);
        this.currentState = idleState;
        this.previousState = idleState;
    }

    public VideoNativeAdController getController() {
        return controller;
    }

    public void toIdle() {
        changeState(idleState);
    }

    public void toRequestAd() {
        changeState(requestAdState);
    }

    public void toReceiveAd() {
        changeState(receiveAdState);
    }

    public void toDisplay() {
        changeState(displayState);
    }

    public void toPlaying() {
        changeState(playingState);
    }

    public void toInstall() {
        changeState(installState);
    }

    public void changeState(AdState nextState) {
        LogUtil.debug("changeState " + nextState.toString());
        previousState = currentState;
        currentState = nextState;
    }

    public void sendEvent(byte event) {
        dispatchEvent(event, null);
    }

    public void dispatchEvent(byte event, Object obj) {
        // A handler that sends an event from inside itself re-enters here and is handled by
        // whichever state is current at that moment.
        currentState.handleCommand(event, obj);
    }

}
