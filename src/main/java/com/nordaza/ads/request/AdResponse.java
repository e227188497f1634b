/*
 * Base type for parsed ad responses. The constructors that take a body store the raw text and call
 * the subclass's parse, which fills requestId, result, ads and adsArray; the boolean constructor
 * only records an HTTP error. The request task then sets the request body, block key and
 * createTime, and equality depends on requestId alone.
 */
package com.nordaza.ads.request;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.nordaza.ads.commonlib.util.Logger;

public abstract class AdResponse {
    /**
     * Stays empty when nothing is parsed, and in that case all such responses of the same class
     * compare equal.
     */
    protected String requestId = ""; // 此任务请求id
    HashMap<String, Object> extras = new HashMap<String, Object>();
    protected int result; // 请求结果
    boolean valid = false;
    boolean httpError = false;
    /**
     * Field initializers run before the constructor body, so this list already exists when parse
     * is called from the constructor.
     */
    protected List<AdItem> ads = new ArrayList<AdItem>();
    int blockKey = 0;
    protected JSONArray adsArray = null;
    public long createTime;

    String rawResponse; // 接口原始返回字符串
    private JSONObject requestBody;

    public AdResponse(String rawResponse, Map<String, List<String>> headers) {
        // An empty or null body skips logging and parsing, leaving rawResponse null, so getRawJson
        // returns an empty string.
        if (TextUtils.isEmpty(rawResponse)) {
            return;
        }

        this.rawResponse = rawResponse;
        Logger.info("response  " + rawResponse);
        logHeaders(headers);
        parse(rawResponse);
    }

    /**
     * Unlike the first constructor, this one parses even an empty body. It sets createTime before
     * parse so parsed ads can copy it.
     */
    public AdResponse(String rawResponse, long timestamp) {
        this.rawResponse = rawResponse;
        this.createTime = timestamp;
        Logger.info("response  " + rawResponse);
        parse(rawResponse);
    }

    public AdResponse(boolean httpError) {
        this.httpError = httpError;
    }

    private void logHeaders(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }

        Logger.info("服务器返回Headers:  " + headers.toString());
    }

    /**
     * Never returns null: a missing or empty array gives an empty list, and each item is read with
     * optString.
     */
    protected List<String> parseStrings(JSONArray array) {
        List<String> ret = new ArrayList<String>();
        if (array == null || array.length() <= 0) {
            return ret;
        }

        for (int i = 0; i < array.length(); ++i) {
            ret.add(array.optString(i));
        }

        return ret;
    }

    public abstract void parse(String body);

    public String getRawJson() {
        return rawResponse != null ? rawResponse : "";
    }

    public boolean isHttpError() {
        return httpError;
    }

    public int getStatus() {
        return result;
    }

    public String getAdKey() {
        return requestId;
    }

    protected abstract List<String> replaceMacros(List<String> urls, String action, String playTime, String time, String process, String req_time, String prePlayTime);

    public AdItem getFirstAd() {
        if (ads != null && !ads.isEmpty()) {
            return ads.get(0);
        }
        return null;
    }

    public JSONArray getAdsInfo() {
        return adsArray;
    }

    public List<AdItem> getAds() {
        return ads;
    }

    public void setBlockKey(int blockKey) {
        this.blockKey = blockKey;
    }

    /**
     * Two responses are equal when they are of the same class and share a requestId; hashCode
     * agrees by hashing that id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdResponse response = (AdResponse) o;
        return requestId.equals(response.requestId);
    }

    @Override
    public int hashCode() {
        return requestId.hashCode();
    }

    public void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    public JSONObject getDeviceInfo(){
        return requestBody;
    }
}
