/*
 * Keeps tracking URLs whose sending failed for network reasons in one process-wide set and
 * persists them to SharedPreferences. Each add schedules a save on the main looper.
 * loadFailedReports merges the saved set back into memory and deletes it from storage, so entries
 * live only in memory until the next save.
 */
package com.nordaza.ads.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.util.HashSet;
import java.util.Set;

public class FailedReportStore{

    private Set<String> failedReports = new HashSet<>();

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static FailedReportStore instance = new FailedReportStore();

    public static FailedReportStore getInstance(){
        return instance;
    }

    public void addFailedReport(String url){
        synchronized (failedReports) {
            failedReports.add(url);
        }
        scheduleSave();
    }

    private Handler handler = null;

    /**
     * Debounced: each call cancels the pending save and posts it again 3000 ms later, so a burst
     * of adds gives one save 3 s after the last add. The handler is created on first use.
     */
    public void scheduleSave(){

        if(handler == null){
            handler = new Handler(Looper.getMainLooper());
        }

        handler.removeCallbacks(saveRunnable);

        handler.postDelayed(saveRunnable, 3000);

    }

    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveFailedReports();
        }
    };


    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getFailedReports(){
        return failedReports;
    }

    private final String PREFS_NAME = "nordaza_ads_instreamad_file";
    private final String KEY_REPORT = "report";

    private void saveFailedReports(){
        // An empty set is never written, so a stored set is left as it was.
        if(failedReports.isEmpty()){
            return;
        }
        // AppUtils.appContext must be set before a save or load runs.
        Context context = AppUtils.appContext;
        synchronized (failedReports){
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putStringSet(KEY_REPORT, failedReports);
            editor.apply();
            Logger.info("保存发送失败的数据");
        }

    }

    public void loadFailedReports(){
        synchronized (failedReports){
            Context context = AppUtils.appContext;
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> set = sp.getStringSet(KEY_REPORT, null);
            if(set != null){
                // The stored entries join the field's own set, which stays the one instance that
                // every synchronized block locks.
                failedReports.addAll(set);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(KEY_REPORT);
                editor.apply();
            }
            Logger.info("读取上次发送失败的数据 " + failedReports);
        }
    }

    public void removeFailedReport(String report){
        if(failedReports.contains(report)){
            failedReports.remove(report);
        }
    }

}
