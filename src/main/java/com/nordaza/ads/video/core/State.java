/*
 * Base type whose subclasses handle byte event codes with an optional argument.
 */
package com.nordaza.ads.video.core;

public abstract class State {

    public State() {
    }

    public abstract void handleEvent(byte event, Object arg);
}
