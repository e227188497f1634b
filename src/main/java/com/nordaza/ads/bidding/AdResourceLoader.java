/*
 * Unpacks an ad's downloaded zip files on a background task and hands the result to a
 * ResourceCallback. A caller fills AdResourceLoaderBuilder, calls build and then execute.
 * UnzipTask picks an unzip routine by adType, extracts into folders under
 * FileUtils.getVideoRootPath() named from hashes of the ad URLs, and rewrites the AdResource's
 * URL-to-file map with the extracted paths. onPostExecute then passes that same AdResource to
 * onSuccess or onFailure, where code 101 marks failure.
 */
package com.nordaza.ads.bidding;

import android.net.Uri;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.ZipUtils;
import com.nordaza.ads.download.AdResource;
import com.nordaza.ads.request.AdItem;
import com.nordaza.ads.request.ResourceCallback;
import com.nordaza.ads.request.VideoAdBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * 解压已下载的广告物料并回调结果
 */
public class AdResourceLoader{

    /**
     * Supplies downloaded file paths looked up by ad URL; after unzipping it holds the extracted
     * paths and a status code. It must be non-null, because onPostExecute sets its code without a
     * check.
     */
    AdResource loadResult;
    ResourceCallback callback;
    /**
     * Selects the FULL or SCALE subfolder in both path builders, so the same ad loaded full-screen
     * and scaled is extracted into two separate folders.
     */
    boolean isFullScreen;
    AdItem adInfo;
    AdType adType;
    /**
     * Appended to each URL path before hashing; a null salt concatenates as the text "null" and
     * still gives a stable folder name.
     */
    String hashSalt;


    private AdResourceLoader(AdResourceLoaderBuilder builder){
        this.loadResult = builder.result;
        this.callback = builder.callback;
        this.isFullScreen = builder.fullScreen;
        this.adInfo = builder.adInfo;
        this.adType = builder.adType;
        this.hashSalt = builder.salt;
    }


    public void execute(){
        UnzipTask unzipTask = new UnzipTask();
        unzipTask.execute(new Object[0]);
    }

    class UnzipTask extends BackgroundTask<Object, Void, Boolean>{

        @Override
        protected Boolean doInBackground2(Object... params) {

            try {
                // Types other than VODEOAD and INSTREAMAD return false, so the callback gets a
                // failure.
                if(adType == AdType.VIDEO_AD){
                    return unzipVideoAd();
                }else if(adType == AdType.INSTREAM_AD){
                    return unzipInstreamAd();
                }
                return unknownTypeLoad();
            }catch (Throwable throwable){
                // Any throwable lands here, including a ClassCastException when adInfo is not a
                // VideoAdBean. Its stack trace is logged and the result becomes false, so the
                // callback still hears of the failure.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    PrintStream printStream = new PrintStream(byteArrayOutputStream);
                    throwable.printStackTrace(printStream);
                }finally {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Logger.error("解压出现异常 " + byteArrayOutputStream.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Logger.info("UnZipTask done ：" + result);
            // On true the unzip routine has already set code 100. On false, code 101 is forced
            // here over whatever was set.
            if(result){
                notifyCallback(loadResult);
            }else{
                loadResult.setCode(101);
                notifyCallback(loadResult);
            }
        }
    }


    private Boolean unknownTypeLoad() {
        return false;
    }

    /**
     * Needs three downloaded files: the video zip (videoUrl), the resource zip (materialUrl) and
     * the template zip (imageUrl). The video zip is extracted on its own, and the other two go
     * into one shared folder, so the template and its resources sit side by side.
     */
    private boolean unzipVideoAd(){

        if(loadResult != null && adInfo != null){
            VideoAdBean videoAd = (VideoAdBean)adInfo;
            String videoFile = loadResult.getFilePath(videoAd.videoUrl);
            String zipRes = loadResult.getFilePath(videoAd.materialUrl);
            String zipTemplate = loadResult.getFilePath(videoAd.imageUrl);
            //获取wei资源路径
            if(TextUtils.isEmpty(videoFile) || TextUtils.isEmpty(zipRes) || TextUtils.isEmpty(zipTemplate)){
                return false;
            }

            String videoFolderPath = buildVideoFolderPath();
            if(TextUtils.isEmpty(videoFolderPath)){
                return false;
            }
            ZipUtils.unzip(videoFile, buildVideoFolderPath());


            String webResPath = buildResourcePath();
            if(TextUtils.isEmpty(webResPath)){
                return false;
            }
            ZipUtils.unzip(zipRes, webResPath);
            ZipUtils.unzip(zipTemplate, webResPath);


            // Clearing first means the map holds only the entries added below. On success,
            // videoUrl maps to the extracted video and materialUrl to android.html in the shared
            // folder, and the template entry is gone; on failure the map stays empty.
            loadResult.clearPaths();

            Logger.info("videoFolderPath" + videoFolderPath);
            // A null name means the video folder has no child to play, which counts as failure;
            // the folder is then deleted before false is returned.
            String videoFile0 = FileUtils.getFirstChildName(videoFolderPath);
            if(videoFile0 != null){
                loadResult.setCode(100);
                loadResult.addPath(videoAd.videoUrl, videoFolderPath+ File.separator +videoFile0);
                loadResult.addPath(videoAd.materialUrl, webResPath + File.separator + "android.html");
                return true;
            }else{
                Logger.error("videoFile is error");
                loadResult.setCode(101);
            }

            FileUtils.deleteFile(videoFolderPath);
        }

        return false;
    }


    /**
     * Works like unzipVideoAd, but only the video zip is needed and extracted, and only the
     * videoUrl entry is restored after clearing.
     */
    private boolean unzipInstreamAd(){

        if(loadResult != null && adInfo != null){
            VideoAdBean videoAd = (VideoAdBean)adInfo;
            String videoFile = loadResult.getFilePath(videoAd.videoUrl);

            if(TextUtils.isEmpty(videoFile)){
                return false;
            }

            String videoFolderPath = buildVideoFolderPath();
            if(TextUtils.isEmpty(videoFolderPath)){
                return false;
            }
            ZipUtils.unzip(videoFile, buildVideoFolderPath());

            String webResPath = buildResourcePath();
            if(TextUtils.isEmpty(webResPath)){
                return false;
            }

            loadResult.clearPaths();

            Logger.info("videoFolderPath" + videoFolderPath);
            String videoFile0 = FileUtils.getFirstChildName(videoFolderPath);
            if(videoFile0 != null){
                loadResult.setCode(100);
                loadResult.addPath(videoAd.videoUrl, videoFolderPath+ File.separator +videoFile0);
                return true;
            }else{
                Logger.error("videoFile is error");
                loadResult.setCode(101);
            }

            FileUtils.deleteFile(videoFolderPath);
        }

        return false;
    }

    /**
     * Builds root/FULL/<id1>_<id2> or root/SCALE/<id1>_<id2>, where id1 hashes the template URL's
     * path and id2 the resource URL's path, each with hashSalt appended. Example: paths "/t.zip"
     * and "/r.zip" with salt "s" hash "/t.zips" and "/r.zips"; hashCode can be negative, so a name
     * such as "-12_34" is possible.
     */
    private String buildResourcePath(){
        if(loadResult != null && adInfo != null){
            Uri uri = Uri.parse(((VideoAdBean)adInfo).imageUrl);
            String fileName = uri.getPath();

            int id1 = (fileName+hashSalt).hashCode();

            Uri uri1 = Uri.parse(((VideoAdBean)adInfo).materialUrl);
            String fileName1 = uri1.getPath();
            int id2 = (fileName1+hashSalt).hashCode();

            String webTemplatePath;
            if(isFullScreen){
                webTemplatePath = FileUtils.getVideoRootPath() + File.separator + "FULL" + File.separator + id1 + "_" + id2;
            }else{
                webTemplatePath = FileUtils.getVideoRootPath() + File.separator + "SCALE" + File.separator + id1 + "_" + id2;
            }

            return webTemplatePath;
        }
        return null;
    }

    /**
     * Builds root/FULL/<id> or root/SCALE/<id> from the hashCode of the video URL's path plus
     * hashSalt. Only the path is hashed, so URLs that differ only in their query share a folder.
     */
    private String buildVideoFolderPath(){
        if(loadResult != null || adInfo != null){
            Uri videoUri = Uri.parse(((VideoAdBean)adInfo).videoUrl);
            String fileName = videoUri.getPath();
            int id = (fileName+hashSalt).hashCode();

            String  videoPath;

            if(isFullScreen){
                videoPath = FileUtils.getVideoRootPath() + File.separator+ "FULL" + File.separator + id;
            }else{
                videoPath = FileUtils.getVideoRootPath() + File.separator+ "SCALE" + File.separator + id;
            }

            return videoPath;
        }

        return null;
    }


    /**
     * Collects the loader's inputs without validation, and unset fields stay null or false.
     * setResult and setCallback must be called, since both objects are used without null checks
     * once the task finishes.
     */
    public static class AdResourceLoaderBuilder {
        AdResource result;
        ResourceCallback callback;
        boolean fullScreen;
        AdItem adInfo;
        AdType adType;
        String salt;

        public AdResourceLoaderBuilder() {
        }


        public AdResourceLoaderBuilder setResult(AdResource result) {
            this.result = result;
            return this;
        }


        public AdResourceLoaderBuilder setCallback(ResourceCallback callback) {
            this.callback = callback;
            return this;
        }


        public AdResourceLoaderBuilder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }


        public AdResourceLoaderBuilder setAdInfo(AdItem adInfo) {
            this.adInfo = adInfo;
            return this;
        }


        public AdResourceLoaderBuilder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public AdResourceLoaderBuilder setHashSalt(String salt){
            this.salt = salt;
            return this;
        }


        public AdResourceLoader build() {
            return new AdResourceLoader(this);
        }

    }


    /**
     * Only code 101 counts as failure; any other code, including one never set, goes to onSuccess.
     */
    private void notifyCallback(AdResource loadResult){
        if(loadResult.getCode() == 101){
            callback.onFailure(loadResult);
        }else{
            callback.onSuccess(loadResult);
        }
    }

}
