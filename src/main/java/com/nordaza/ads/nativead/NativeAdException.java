/*
 * Checked exception that carries only a message string.
 */
package com.nordaza.ads.nativead;

public class NativeAdException extends Exception {
    public NativeAdException(String message) {
        super(message);
    }
}
