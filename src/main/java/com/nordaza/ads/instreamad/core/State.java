package com.nordaza.ads.instreamad.core;

/**
 * 状态基类：每个状态处理状态机转给它的事件
 */
public abstract class State
{
    /**
     * args may be null, since the one-argument sendEvent always passes null.
     */
    public abstract void handleEvent(byte command, Object args);
}
