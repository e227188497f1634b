/*
 * Downloads one APK through the Android system DownloadManager into the app's external files
 * directory 'APK', under the given file name. execute enqueues the request and registers two
 * receivers on the application context. One opens the system downloads screen when the
 * notification is tapped; the other reacts to completion of this task's download ID by calling
 * checkStatus. On a final status checkStatus calls finish, which records the result, hands the
 * task back to the SDK's own DownloadManager and unregisters both receivers. isDownloading and
 * getFilePath let callers check progress and locate the file.
 */
package com.nordaza.ads.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.LogUtil;

import java.io.File;

/**
 * APK下载任务：通过系统下载管理器添加下载 删除下载
 */

public class ApkDownloadTask implements DownloadTask{

    /**
     * Read through getResult; stays false until finish(true).
     */
    boolean succeeded = false;

    String url;
    String fileName;
    Context context;

    ClickReceiver clickReceiver;

    CompleteReceiver completeReceiver;

    /**
     * Stays -1 until enqueue returns an ID; isDownloading treats -1 as not downloading.
     */
    long downloadId = -1;

    public ApkDownloadTask(String url,String fileName){
        this.url = url;
        this.fileName = fileName;
        context = AppUtils.appContext;
    }

    /**
     * Receivers are unregistered only when they were created, because startDownload can return
     * before registering them.
     */
    protected void finish(Boolean isSuccess ){
        succeeded = isSuccess;
        com.nordaza.ads.download.DownloadManager.getInstance().onTaskFinished(this);
        if(completeReceiver != null){
            AppUtils.appContext.unregisterReceiver(completeReceiver);
        }
        if(clickReceiver != null){
            AppUtils.appContext.unregisterReceiver(clickReceiver);
        }
    }

    protected  void startDownload(){
        // context is AppUtils.appContext as it was at construction. If that was still null, the
        // download never starts and the ID stays -1.
        if(context == null){
            return;
        }

        Uri uri = Uri.parse(url);

        DownloadManager dm = (DownloadManager) AppUtils.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // A null external files directory, for example when storage is unavailable, aborts before
        // any receiver is registered or request is queued.
        if(AppUtils.appContext.getExternalFilesDir("APK") == null){
            LogUtil.error("Failed to fstatat(/mnt/shell/emulated/0/Android/data/"
                    + AppUtils.appContext.getPackageName() + "/files/APK): Device or resource busy, and give up to download！");
            return;
        }

        request.setDestinationInExternalFilesDir(AppUtils.appContext, "APK", fileName);
        request.allowScanningByMediaScanner();

        request.setDescription(url);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);//可用的网络类型
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The notification title is the file name with the URL's hashCode text removed.
        request.setTitle(fileName.replace(url.hashCode() + "",""));
        request.setMimeType("application/vnd.android.package-archive");

        completeReceiver = new CompleteReceiver();
        clickReceiver = new ClickReceiver();

        // Registered before enqueue, so they are in place when the system reports on the ID that
        // enqueue returns.
        AppUtils.appContext.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppUtils.appContext.registerReceiver(clickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        LogUtil.info("DOWNLOAd apk " + url);
        //获取下载任务的Id
        downloadId = dm.enqueue(request);
        LogUtil.info("开始下载！");
    }

    public long getDownloadId(){
        return downloadId;
    }

    /**
     * Receiver of download completed
     */
    class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            LogUtil.info("DownloadCompleteReceiver " + downId);
            // Other downloads of the app share this broadcast, so only this task's ID is checked.
            if (downId != downloadId) {
                return;
            }
            checkStatus(downloadId);
        }
    }

    /**
     * Receiver for click download notification
     */
    class ClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.info( "DownloadClickReceiver");

            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // receiver's context, not from an activity.
                Intent pullNotificationIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                pullNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if(context != null){
                    context.startActivity(pullNotificationIntent);
                }
            }
        }

    }

    /**
     * Returns true only while the download is running. Paused counts as failure: the partial file
     * is deleted and the download removed. Failed finishes first and then removes the download,
     * and pending does nothing. A missing row, as after the download was removed, finishes with
     * failure. Success closes the cursor before finish(true).
     */
    public boolean checkStatus(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        DownloadManager manager = (DownloadManager) AppUtils.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = manager.query(query);
        if (c!=null && c.moveToFirst()) {
            switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                case DownloadManager.STATUS_PAUSED: {
                    LogUtil.info("Download file STATUS_PAUSED");
                    FileUtils.deleteFile(FileUtils.getApkRootPath() + File.separator + fileName);
                    manager.remove(id);
                    finish(false);
                    break;
                }
                case DownloadManager.STATUS_PENDING:
                    LogUtil.info("Download file STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    LogUtil.info("Download file STATUS_RUNNING");
                    c.close();
                    return true;
                case DownloadManager.STATUS_SUCCESSFUL:
                    LogUtil.info("Download app STATUS_SUCCESSFUL");
                    if(c.moveToFirst()){
                        c.close();

                        finish(true);
                    }
                    break;
                case DownloadManager.STATUS_FAILED: {
                    LogUtil.info("Download app STATUS_FAILED");

                    finish(false);

                    manager.remove(id);
                    break;
                }
            }
        } else {
            LogUtil.info("Download task cancel");

            finish(false);
        }
        // Closes the cursor on every path that has not already done so.
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return false;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Boolean getResult() {
        return succeeded;
    }

    @Override
    public void execute() {
        startDownload();
    }

    /**
     * Built from the same fileName that names the download destination.
     */
    public String getFilePath() {
        return FileUtils.getApkRootPath() + File.separator + fileName;
    }

    /**
     * True while the system download of this task is pending, running or paused.
     */
    public boolean isDownloading(String filePath) {
        // No ID means the download never started. Pending, running and paused all count as
        // downloading, unlike checkStatus, which treats paused as failed. filePath is only logged.
        if (downloadId == -1) {
            return false;
        }
        boolean downloading = false;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager manager = (DownloadManager) AppUtils.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = manager.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            downloading = status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        }
        if (c != null) {
            c.close();
        }
        LogUtil.info("isDownloading " + filePath + " " + downloading);
        return downloading;
    }
}
