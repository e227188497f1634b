/*
 * Keeps a process-wide registry of running download tasks keyed by URL and passes each finished
 * task's result to every listener waiting on that URL. startDownload builds an ApkDownloadTask for
 * ApkDownloadRequest listeners and a FileDownloadTask for the others. It starts the task only when
 * no task for the URL counts as running, and registers the listener in both cases. When a task
 * ends it calls onTaskFinished, which drops the task, notifies the URL's listeners with the result
 * and then forgets them, so a later startDownload for that URL registers afresh.
 */
package com.nordaza.ads.download;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 下载管理器，负责文件下载的队列管理
 */
public class DownloadManager {

    //维护一个列表，对应任务执行结束之后的通知对象
    private HashMap<String, List<DownloadListener>> listeners = new HashMap<>();
    /**
     * Tasks started and not yet finished; isUrlDownloading scans this list and removeTask drops
     * entries by identity.
     */
    private List<DownloadTask> tasks = new ArrayList<>();

    /**
     * Guards the listener lists during add and notify, and the task list during removal.
     */
    private Object lock = new Object();

    public interface DownloadListener {
        /**
         * 任务结束之后的回调
         *
         * @param downloadUrl 下载的url
         * @param result      结果
         */
        void onDownloadNotify(String downloadUrl, boolean result);
    }

    private static DownloadManager instance = null;

    /**
     * Lazily created singleton using double-checked locking on the class.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * The same listener registered twice for one URL is kept once, so it is notified once per
     * finished task.
     */
    public void addListener(DownloadListener listener, String downloadUrl) {
        synchronized (lock) {
            List<DownloadListener> list = listeners.get(downloadUrl);
            if (list == null) {
                list = new ArrayList<>();
                list.add(listener);
                listeners.put(downloadUrl, list);
            } else {
                if (!list.contains(listener)) {
                    list.add(listener);
                }
            }
        }
    }

    public void removeListeners(String downloadUrl) {
        listeners.remove(downloadUrl);
    }

    public void startDownload(DownloadListener listener, String downloadUrl, String downloadPath) {

        // Rejected requests return silently: the listener is never registered, so it gets no
        // callback at all.
        if (listener == null || TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(downloadPath)) {
            LogUtil.info("add downloadTask is null");
            return;
        }

        // This is only a prefix check, so both http and https URLs pass.
        if (!downloadUrl.startsWith("http")) {
            LogUtil.error("bad download url :" + downloadUrl);
            return;
        }

        DownloadTask task;
        if (listener instanceof ApkDownloadRequest) {
            task = new ApkDownloadTask(downloadUrl, downloadPath);
        } else {
            task = new FileDownloadTask(downloadUrl, downloadPath);
        }

        // A second request for a URL that is already running starts nothing and only joins the
        // listener list below.
        if (!DownloadManager.getInstance().isTaskRunning(task)) {
            LogUtil.info("开始下载  " + downloadUrl);
            tasks.add(task);
            task.execute();
        } else {
            LogUtil.info("已有相同的任务在下载中  " + downloadUrl);
        }
        DownloadManager.getInstance().addListener(listener, downloadUrl);
    }

    public void onTaskFinished(DownloadTask task) {
        Boolean result = task.getResult();
        if (result) {
            LogUtil.info("下载成功：" + task.getUrl());
        } else {
            LogUtil.info("下载失败：" + task.getUrl());
        }
        removeTask(task);
        // Listeners are notified under the manager's lock, and then the whole URL entry is
        // removed.
        DownloadManager.getInstance().notifyListeners(task.getUrl(), result);
        removeListeners(task.getUrl());
    }

    public boolean removeTask(DownloadTask downloadTask) {
        synchronized (lock) {
            Iterator<DownloadTask> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                DownloadTask task = iterator.next();
                if (task == downloadTask) {
                    iterator.remove();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Matching is by URL, and a null task never counts as running.
     */
    public boolean isTaskRunning(DownloadTask task) {
        if (null == task) {
            return false;
        }
        return isUrlDownloading(task.getUrl());
    }

    public boolean isUrlDownloading(String downloadingUrl) {
        if (TextUtils.isEmpty(downloadingUrl)) {
            return false;
        }

        for (DownloadTask task : tasks) {
            if (downloadingUrl.equals(task.getUrl())) {
                // For an ApkDownloadTask a matching URL is not enough; its own isDownloading check
                // on its file path decides.
                if (task instanceof ApkDownloadTask) {
                    return ((ApkDownloadTask) task).isDownloading(((ApkDownloadTask) task).getFilePath());
                }
                // 地址相同，且对应的文件正在下载中
                return true;
            }
        }
        return false;
    }

    /**
     * ResourceDownloadRequest calls this so that it purges its cache only when nothing is
     * downloading.
     */
    public boolean hasActiveTasks() {
        return !tasks.isEmpty();
    }

    public void notifyListeners(String downloadUrl, boolean result) {
        synchronized (lock) {
            List<DownloadListener> list = listeners.get(downloadUrl);
            if (list != null) {
                for (DownloadListener listener : list) {
                    if (listener != null) {
                        listener.onDownloadNotify(downloadUrl, result);
                    }
                }
            }
        }
    }

}
