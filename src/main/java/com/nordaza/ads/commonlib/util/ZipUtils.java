/*
 * Extracts a zip archive entry by entry into a target directory, skipping any entry whose resolved
 * path falls outside it. The three-argument form can force every file to a single name, and any
 * exception, checked or not, is rethrown unchanged through sneakyThrow.
 */
package com.nordaza.ads.commonlib.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    public static void unzip(String zipFile, String targetDir) {
        Logger.info("unzip " + zipFile + "      " + targetDir);
        // A null targetName keeps each entry's own path.
        unzip(zipFile, targetDir, (String) null);
    }

    public static void unzip(String zipFile, String targetDir, String targetName) {
        try {
            ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipFile));
            try {
                String entryName = "";

                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    entryName = entry.getName();
                    if (entry.isDirectory()) {
                        // Directory entry names end with a separator, which is cut off before the
                        // path is built.
                        entryName = entryName.substring(0, entryName.length() - 1);
                        File contentFile = new File(targetDir + File.separator + (TextUtils.isEmpty(targetName) ? entryName : targetName));
                        if (!isInsideDir(targetDir, contentFile)) {
                            continue;
                        }
                        contentFile.mkdirs();
                    } else {
                        // With a non-empty targetName every file entry maps to
                        // targetDir/targetName, so the last file wins: an archive holding a.txt
                        // then b/c.txt with targetName "x" leaves only c.txt's bytes in x.
                        File outFile = new File(targetDir + File.separator + (TextUtils.isEmpty(targetName) ? entryName : targetName));
                        if (!isInsideDir(targetDir, outFile)) {
                            continue;
                        }
                        if (!outFile.getParentFile().exists()) {
                            outFile.getParentFile().mkdirs();
                        }

                        outFile.createNewFile();
                        FileOutputStream out = new FileOutputStream(outFile);
                        try {
                            int read;
                            byte[] buff = new byte[1024];

                            // read returns -1 at the end of the current entry, not of the archive,
                            // so this loop copies exactly one entry.
                            while ((read = zipStream.read(buff)) != -1) {
                                out.write(buff, 0, read);
                                out.flush();
                            }
                        } finally {
                            out.close();
                        }
                    }
                }
            } finally {
                zipStream.close();
            }
            Logger.info("解压完成" + zipFile);
        } catch (Throwable t) {
            // Declaring a RuntimeException return lets this line use throw while the original
            // throwable propagates.
            throw sneakyThrow(t);
        }

    }

    // Entries whose path resolves outside the target directory are skipped.
    private static boolean isInsideDir(String dir, File file) throws IOException {
        // Canonical paths resolve ".." and symlinks; the separator suffix stops "/out2/f" from
        // passing as inside "/out".
        String dirPath = new File(dir).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as-is.
        throw (T) thrown;
    }
}
