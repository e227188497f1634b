package com.nordaza.ads.video.core;

import com.nordaza.ads.commonlib.core.CommandListener;

/**
 * Base for the states of the player state machine; each one reacts to byte commands.
 */
public abstract class State implements CommandListener {

    public State() {
    }

    public abstract void handleEvent(byte event, Object arg);
}
