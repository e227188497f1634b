package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.ad.AdState;

/**
 * Base for the states of the player state machine; each one reacts to byte commands.
 */
public abstract class State implements AdState {

    public State() {
    }
}
