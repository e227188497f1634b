package com.nordaza.ads.commonlib.util;

import java.security.MessageDigest;

/**
 * Signature of the ad request: the MD5 of the UTF-8 bytes of the given string, as lowercase hex.
 */
public class SignUtils {

    public static String sign(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255, so each byte becomes exactly two hex digits: 10 gives "0a"
                // and -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null content, gives an empty signature instead of an
            // exception.
            LogUtil.error("sign " + e.toString());
            return "";
        }
    }
}
