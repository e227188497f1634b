package com.nordaza.ads.commonlib.callback;

/**
 * Single no-argument callback; callers decide what onClose means and on which thread it runs.
 */
public interface CloseListener {
    /**
     * Takes no arguments, so the implementer must capture any context it needs.
     */
    void onClose();
}
