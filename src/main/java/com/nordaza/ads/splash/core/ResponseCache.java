/*
 * Keeps a process-wide FIFO queue of splash ad responses and mirrors it to SharedPreferences, so
 * queued ads outlive the process. The disk copy is read at most once per process, lazily, on the
 * first poll that finds the queue empty. Every call that changes the queue rewrites the whole JSON
 * array.
 */
package com.nordaza.ads.splash.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.request.JsonAdResponse;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseCache {

    private static ResponseCache instance = new ResponseCache();


    public static ResponseCache getInstance() {
        return instance;
    }

    private ResponseCache() {
    }

    private final String prefsName = "nordaza_model_name";
    private final String prefsKey = "nordaza_ads_splash";
    /**
     * Static, so once the disk copy has been read, later polls on an empty queue return null
     * instead of reading again.
     */
    private static boolean loadedFromDisk = false;
    private LinkedList<JsonAdResponse> responses = new LinkedList<>();


    /**
     * Polling removes the head and saves immediately, so the removed response is not restored from
     * disk later.
     */
    public JsonAdResponse pollResponse() {
        if (responses.isEmpty() && !loadedFromDisk)
            readFromDisk();

        if (responses.isEmpty())
            return null;

        JsonAdResponse response = responses.poll();

        saveToDisk();
        return response;
    }


    public void removeResponse(JsonAdResponse response) {
        if (response == null)
            return;

        // remove only when the response is in the queue
        if (responses.remove(response))
            saveToDisk();
    }

    public void addResponse(JsonAdResponse response) {
        // Duplicates are detected by JsonAdResponse equality, so adding the same response twice
        // keeps one entry and writes nothing.
        if (!responses.contains(response)) {
            responses.addLast(response);
            saveToDisk();
        }
    }

    private synchronized void saveToDisk() {
        SharedPreferences.Editor prefs = AppUtils.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        JSONArray data = new JSONArray();
        // Each entry stores createTime next to the raw JSON, so expiry after a reload is measured
        // from the original creation. An entry whose put fails is still written with whatever
        // fields succeeded.
        for (JsonAdResponse response : responses) {
            JSONObject object = new JSONObject();
            try {
                object.put("time", response.createTime);
                object.put("response", response.getRawJson());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("save Data error " + e.toString());
            }
            data.put(object);
        }
        String s = data.toString();
        //将数据从内存保存至SharedPrefrences
        LogUtil.info("saveDataToDisk " + s);
        prefs.putString(prefsKey, s);
        prefs.apply();
    }

    private synchronized void readFromDisk() {
        loadedFromDisk = true;
        // The in-memory queue is replaced by the disk contents. A missing or empty value leaves it
        // empty, and any parse failure stops the loop, keeping only the entries already read.
        responses.clear();


        SharedPreferences prefs = AppUtils.appContext.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(prefsKey, "");
        LogUtil.info("readDataFromDisk " + jsonStr);

        if (TextUtils.isEmpty(jsonStr))
            return;

        try {
            JSONArray data = new JSONArray(jsonStr);
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.optJSONObject(i);
                long time = object.optLong("time");
                String json = object.optString("response");
                JsonAdResponse response = new JsonAdResponse(json, time);
                responses.add(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
