/*
 * Manages files in the app-specific external directories SVideo, SSP and APK. It resolves their
 * paths from AppUtils.appContext and caches them, finds downloaded APKs by hashed names, deletes,
 * renames and measures files and folders, and reports free space. The root path getters cache only
 * non-empty results, so a failed lookup returns an empty string and is retried on the next call.
 * clearVideoCache ties these together by resolving the video root, measuring it and deleting it
 * recursively.
 */
package com.nordaza.ads.commonlib.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    /**
     * Cached absolute paths, filled on the first successful getter call; null means not resolved
     * yet.
     */
    private static String videoRootPath = null;
    private static String sspRootPath=null;
    private static String apkRootPath=null;

    private static String videoRootDir = null;
    private static String sspRootDir = null;
    private static String apkRootDir = null;

    /**
     * Unlike exists, rejects null or empty paths with an error log instead of throwing on null.
     */
    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            LogUtil.error("fileExist path isEmpty");
            return false;
        }
        File file = new File(filePath);
        if (file == null) {
            return false;
        } else {
            return file.exists();
        }
    }

    public static boolean exists(String path) {
        File file = new File(path);
        return file == null?false:file.exists();
    }

    public static void deleteFile(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            LogUtil.error("deleteFile path isEmpty");
            return;
        }
        LogUtil.info("\u5220\u9664\u6587\u4ef6 " + filePath);
        deleteRecursively(new File(filePath));
    }
    /**
     * Deletes children depth first, then the directory itself, and deletes plain files directly.
     * Each level catches and logs its own exceptions, so a failure in one subtree does not stop
     * its siblings.
     */
    public static void deleteRecursively(File file) {

        try {

            if (null == file) {
                return;
            }

            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File subFile : files) {
                    deleteRecursively(subFile);
                }

                if (file.canWrite()) {
                    // A writable directory is first renamed to its absolute path with the current
                    // millisecond time appended, e.g. /x/SVideo plus those digits, and then
                    // deleted under that new name. The delete only succeeds once the children are
                    // gone, and neither result is checked.
                    File to = new File(file.getAbsolutePath()
                            + System.currentTimeMillis());
                    file.renameTo(to);
                    to.delete();
                }
            } else {
                file.delete();
            }
        } catch (Exception e) {
            LogUtil.info("deleteFile " + e.toString());
        }

    }

    public static String getVideoRootPath() {
        if (!TextUtils.isEmpty(videoRootPath)) {
            return videoRootPath;
        } else {
            String result = "";

            String path;
            try {
                // getExternalFilesDir may return null when shared storage is unavailable. Then
                // dir.toString() throws, the catch logs it, and the empty result is returned
                // without being cached.
                File dir = AppUtils.appContext.getExternalFilesDir("SVideo");
                if(dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                videoRootPath = dir.toString();
                result = videoRootPath;
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.info("getVideoRootPath error :" + ex.toString());

            } finally {
                path = result;
            }

            return path;
        }
    }
    public static String getSspRootPath() {
        if (!TextUtils.isEmpty(sspRootPath)) {
            return sspRootPath;
        } else {
            String result = "";

            String path;
            try {
                // dir is not null-checked here, but a null still ends in the catch and an empty
                // return.
                File dir = AppUtils.appContext.getExternalFilesDir("SSP");
                if(!dir.exists()) {
                    dir.mkdirs();
                }

                sspRootPath = dir.toString();
                result = sspRootPath;
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.info("getSspRootPath  error :" + ex.toString());

            } finally {
                path = result;
            }

            return path;
        }
    }

    /**
     * Follows the same pattern for the APK directory that findApkFile and getApkPath search.
     */
    public static String getApkRootPath() {
        if (!TextUtils.isEmpty(apkRootPath)) {
            return apkRootPath;
        } else {
            String result = "";

            String path;
            try {
                File dir = AppUtils.appContext.getExternalFilesDir("APK");
                if(!dir.exists()) {
                    dir.mkdirs();
                }

                apkRootPath = dir.toString();
                result = apkRootPath;
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.info("getApkRootPath error:" + ex.toString());

            } finally {
                path = result;
            }

            return path;
        }
    }

    /***
     * 查找本地的文件 通过资源标记Id
     * @param resourceId
     * @return null or filePath
     */
    public static String findApkFile(String resourceId) {
        // The file name is the resource id's String.hashCode plus "安装包", e.g. "abc" gives 96354安装包.apk,
        // the name ApkDownloadRequest writes.
        // Different ids with equal hashes map to the same file. A null resourceId throws.
        int resourceIdHash = resourceId.hashCode();
        String apkFileName = resourceIdHash + "安装包" + ".apk";
        // If the APK root cannot be resolved, the path starts with a bare separator and fileExists
        // looks at the filesystem root.
        String apkPath = getApkRootPath() + File.separator + apkFileName;
        LogUtil.info("apk path = " + apkPath);
        if (fileExists(apkPath)) {
            return apkPath;
        }
        return null;
    }

    /**
     * Names the file after the hash of the URL's path alone, so URLs that differ only in host or
     * query map to the same file. Returns that path only if the file already exists.
     */
    public static String getApkPath(String url) {
        Uri uri = Uri.parse(url);
        String pathFromUrl = uri.getPath();
        int hashIdFromUrl = pathFromUrl.hashCode();
        String apkName = hashIdFromUrl + ".apk";
        String apkPath = getApkRootPath() + File.separator + apkName;
        Logger.info("apk path = " + apkPath);
        boolean isExists = exists(apkPath);
        return isExists?apkPath:null;
    }


    /**
     * renameTo's result is ignored, so a failed rename, for example across filesystems, goes
     * unreported.
     */
    public static void renameFile(String originPath, String targetPath) {
        if (TextUtils.isEmpty(originPath) || TextUtils.isEmpty(targetPath)) {
            LogUtil.error("renameFile path isEmpty");
            return;
        }

        File file=new File(originPath);
        file.renameTo(new File(targetPath));
    }

    /**
     * Same as renameFile without the empty-path check, so a null path throws.
     */
    public static void rename(String original, String newPath) {
        File oldFile = new File(original);
        File newFile = new File(newPath);
        oldFile.renameTo(newFile);
    }

    /**
     * Sums file lengths recursively; listFiles returns null for a non-directory or on an I/O
     * error, and that counts as 0.
     */
    private static long calculateSize(File dir) {
        long size = 0L;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0L;
        } else {
            for(int i = 0; i < files.length; ++i) {
                if (files[i].isDirectory()) {
                    size += calculateSize(files[i]);
                } else {
                    size += files[i].length();
                }
            }

            return size;
        }
    }

    public static long getFolderSizeMb(File file) {
        long result=0;
        try {
            long size = calculateSize(file);
            // Integer division floors to whole MiB, e.g. 1,572,864 bytes (1.5 MiB) gives 1, and
            // anything under 1 MiB gives 0.
            result = size / 1024L / 1024L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long getSizeMb(File path) {
        long size = 0L;

        try {
            size = calculateSize(path) / 1024L / 1024L;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * 获取可用的磁盘空间
     */
    public static long getAvailableSpaceMb(File file){
        // getUsableSpace counts the bytes this app can write on the file's volume and is 0 when
        // the path names no partition.
        return   file.getUsableSpace() / 1024L / 1024L;
    }

    public static long getFreeSpaceMb(File path) {
        long size = path.getUsableSpace() / 1024L / 1024L;
        return size;
    }


    /**
     * 判断文件夹下是否存在某个文件，返回文件的名字
     */
    public static String getFirstChildName(String parentFilePath) {
        if (TextUtils.isEmpty(parentFilePath)) {
            LogUtil.error("hasVideo path isEmpty");
            return null;
        }

        // Returns the name of the first entry listFiles yields, file or directory; that order is
        // unspecified, and an empty directory gives null.
        File file = new File(parentFilePath);
        if(file.exists() && file.isDirectory()){
            File[] children = file.listFiles();
            for(File child : children){
                if(child != null){
                    return child.getName();
                }
            }
        }
        return null;
    }




    /**
     * Deletes the whole video root directory, the directory itself included, after logging its
     * size; errors are only logged.
     */
    public static void clearVideoCache(){
        try {
            String videoRootPath = getVideoRootPath();
            LogUtil.debug("preDeleteVideoRes "+videoRootPath);
            if (TextUtils.isEmpty(videoRootPath)) {
                LogUtil.debug("preDeleteVideoRes path is empty.");
                return ;
            }

            File videoFile = new File(videoRootPath);
            if(videoFile != null&&videoFile.exists()&&videoFile.canWrite()){
                long videoFileSize = getFolderSizeMb(videoFile);

                LogUtil.info("\u6587\u4ef6\u5939\u5927\u5c0f\u4e3a " + videoFileSize+"mb ");

                FileUtils.deleteRecursively(videoFile);

                LogUtil.info("\u5220\u9664\u4e86\u6574\u4e2a\u6587\u4ef6\u5939 "+ videoFileSize+"mb");
            }
        } catch (Exception e){
            e.printStackTrace();
            LogUtil.info("preDeleteVideoRes \u5220\u9664\u6574\u4e2a\u6587\u4ef6\u5939 exception");
        }
    }


}
