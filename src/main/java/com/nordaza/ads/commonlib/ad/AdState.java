package com.nordaza.ads.commonlib.ad;

/**
 * One state of an ad controller's state machine; the controller hands each command to its current state.
 */
public interface AdState {

    /**
     * Receives the command byte and parameter exactly as the controller's sendCommand got them.
     */
    void handleCommand(byte command, Object param);
}
