/*
 * Small stream helpers for reading text, opening a file for writing with its directories created,
 * and closing without throwing.
 */
package com.nordaza.ads.commonlib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {

    public static String readString(InputStream is, String encoding) {
        String line = "";

        try {
            // A null or empty encoding falls back to UTF-8; an unknown name throws
            // UnsupportedEncodingException, an IOException caught below.
            if (encoding == null || encoding.equals("")) {
                encoding = "utf-8";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
            StringBuffer sb = new StringBuffer();

            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line is rejoined with "\n": "a\r\nb"
                // reads back as "a\nb\n".
                sb.append(line).append("\n");
            }

            if (is != null) {
                is.close();
            }

            return sb.toString();
        } catch (IOException e) {
            Logger.info(e.toString());
            return line;
        }
    }

    public static OutputStream openOutputStream(String filepath) throws FileNotFoundException {
        File file = new File(filepath);
        String parentPath = file.getParent();
        // filepath must contain a directory part, since getParent returns null for a bare name
        // such as "out.bin".
        File parent = new File(parentPath);
        if (!parent.exists()) {
            parent.mkdirs();
        }

        // Opens in truncate mode, replacing any existing content.
        return new FileOutputStream(file);
    }

    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
