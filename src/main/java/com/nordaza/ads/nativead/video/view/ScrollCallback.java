package com.nordaza.ads.nativead.video.view;

import android.view.View;

/**
 * Notify on view scroll changed
 */
public interface ScrollCallback {
    /**
     * Gives the new scroll offset together with the previous one.
     */
    void onScrollChanged(View view, int newX, int newY, int lastX, int lastY);
}
