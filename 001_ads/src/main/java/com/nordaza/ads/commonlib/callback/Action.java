package com.nordaza.ads.commonlib.callback;

/**
 * Single no-argument callback; callers decide what execute means and on which thread it runs.
 */
public interface Action {
    void execute();
}
