package com.nordaza.ads.commonlib.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    private static String videoRootDir = null;
    private static String sspRootDir = null;
    private static String apkRootDir = null;

    public static boolean exists(String path) {
        File file = new File(path);
        // new never returns null, so this is just exists().
        return file == null?false:file.exists();
    }

    public static void deleteFile(String path) {
        Logger.info("删除文件 " + path);
        deleteRecursively(new File(path));
    }

    public static void deleteRecursively(File file) {
        try {
            if(file == null) {
                return;
            }

            if(file.isDirectory()) {
                File[] children = file.listFiles();

                // listFiles can return null on an I/O error; the catch below absorbs the exception
                // and the directory is left in place.
                for(File child : children) {
                    deleteRecursively(child);
                }

                // The directory is deleted after its children, because a non-empty directory
                // cannot be deleted.
                file.delete();
            } else {
                file.delete();
            }
        } catch (Exception e) {
            Logger.info("deleteFile " + e.toString());
        }

    }

    public static String getVideoRootPath() {
        if(!TextUtils.isEmpty(videoRootDir)) {
            return videoRootDir;
        }

        String videoRootPath = "";

        try {
            // Cached only after success, so a failure returns "" and is retried on the next call.
            File dir = AppUtils.appContext.getExternalFilesDir("SVideo");
            if(dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            // A null dir throws here and leads to the empty path.
            videoRootPath = dir.toString();
            videoRootDir = videoRootPath;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("getVideoRootPath error :" + e.toString());
        }

        return videoRootPath;
    }

    public static String getSspRootPath() {
        if(!TextUtils.isEmpty(sspRootDir)) {
            return sspRootDir;
        }

        String sspRootPath = "";

        try {
            File dir = AppUtils.appContext.getExternalFilesDir("SSP");
            if(!dir.exists()) {
                dir.mkdirs();
            }

            sspRootPath = dir.toString();
            sspRootDir = sspRootPath;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("getSspRootPath  error :" + e.toString());
        }

        return sspRootPath;
    }

    public static String getApkRootPath() {
        if(!TextUtils.isEmpty(apkRootDir)) {
            return apkRootDir;
        }

        String apkRootPath = "";

        try {
            File dir = AppUtils.appContext.getExternalFilesDir("APK");
            if(!dir.exists()) {
                dir.mkdirs();
            }

            apkRootPath = dir.toString();
            apkRootDir = apkRootPath;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("getApkRootPath error:" + e.toString());
        }

        return apkRootPath;
    }

    public static String getApkPath(String url) {
        Uri uri = Uri.parse(url);
        String pathFromUrl = uri.getPath();
        // Names the file by the hash of the URL path only, so different hosts with the same path
        // map to the same file. Returns null when the file is not there yet.
        int hashIdFromUrl = pathFromUrl.hashCode();
        String apkName = hashIdFromUrl + ".apk";
        String apkPath = getApkRootPath() + File.separator + apkName;
        Logger.info("apk path = " + apkPath);
        boolean isExists = exists(apkPath);
        return isExists?apkPath:null;
    }

    public static void rename(String original, String newPath) {
        File oldFile = new File(original);
        File newFile = new File(newPath);
        // The result of renameTo is ignored; on failure the old file remains.
        oldFile.renameTo(newFile);
    }

    private static long calculateSize(File path) {
        long size = 0L;
        File[] flist = path.listFiles();
        if(flist == null) {
            return 0L;
        }

        for(int i = 0; i < flist.length; ++i) {
            if(flist[i].isDirectory()) {
                size += calculateSize(flist[i]);
            } else {
                size += flist[i].length();
            }
        }

        return size;
    }

    public static long getSizeMb(File path) {
        long size = 0L;

        try {
            // Integer division, so anything under 1 MB reports 0.
            size = calculateSize(path) / 1024L / 1024L;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    public static long getFreeSpaceMb(File path) {
        long size = path.getUsableSpace() / 1024L / 1024L;
        return size;
    }

    public static String getFirstChildName(String parent) {
        File parentFile = new File(parent);
        if(parentFile.exists() && parentFile.isDirectory()) {
            // listFiles may return null here, which would throw; the order of children is not
            // defined.
            for(File child : parentFile.listFiles()) {
                if(child != null) {
                    return child.getName();
                }
            }
        }

        return null;
    }
}
