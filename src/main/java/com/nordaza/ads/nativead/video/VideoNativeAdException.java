/*
 * Checked exception that carries only a message string.
 */
package com.nordaza.ads.nativead.video;

public class VideoNativeAdException  extends Exception {

    public VideoNativeAdException(String s) {
        super(s);
    }
}
