/*
 * Turns the server's JSON reply into AdBean objects and gives the first ad's tracking URLs with
 * their placeholders filled. The first two constructors reach parse through the AdResponse
 * constructors, and parseJson sets requestId, result, adsArray and the ads list. The boolean
 * constructor only flags an HTTP error and parses nothing. The URL getters read ads.get(0) and
 * pass one of its URL lists through replaceMacros.
 */
package com.nordaza.ads.bidding;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.request.AdItem;
import com.nordaza.ads.request.AdResponse;

public class JsonAdResponse extends AdResponse {

    public JsonAdResponse(String rawResponse, Map<String, List<String>> headers) {
        super(rawResponse, headers);
    }

    public JsonAdResponse(String rawResponse, long timestamp) {
        super(rawResponse, timestamp);
    }

    public JsonAdResponse(boolean httpError) {
        super(httpError);
    }

    @Override
    public void parse(String body) {
        parseJson(body);
    }

    /**
     * Returns a new list with each placeholder swapped for its argument. For example,
     * "a={action}&p={process}" with action "click" and an empty process gives "a=click&p=1". Only
     * process has a fallback; a null value for any other argument makes String.replace throw.
     */
    @Override
    protected List<String> replaceMacros(List<String> urls, String action, String playTime, String time, String process, String req_time, String preplaytime) {
        // 替换宏
        List<String> ret = new ArrayList<String>();
        if (TextUtils.isEmpty(process)) {
            process = "1";
        }

        for (String url : urls) {
            ret.add(url
                    .replace("{action}", action)
                    .replace("{play_time}", playTime)
                    .replace("{time}", time)
                    .replace("{process}", process)
                    .replace("{req_time}", req_time)
                    .replace("{pre_play_time}", preplaytime));
        }

        return ret;
    }

    /**
     * Fills the base fields and adds parsed ads, returning true only when an ad was added. Any
     * failure, such as a body that is not JSON or an array entry that is not an object, is caught
     * and printed. It then returns false, keeping whatever fields were already set.
     */
    private boolean parseJson(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject jsonItem;

            requestId = json.optString("id");
            result = json.optInt("result");

            Logger.info("request result: " + result);
            JSONArray jsonArray = json.optJSONArray("ads");
            // The raw array is kept for getAdsInfo even when no item parses.
            adsArray = jsonArray;

            if (jsonArray == null) {
                Logger.info("[ads] in response body is null !");
                return false;
            }

            int i = 0;
            for (i = 0; i < jsonArray.length(); ++i) {
                jsonItem = jsonArray.optJSONObject(i);
                AdBean adbean = new AdBean();
                adbean.adSlotId = jsonItem.optInt("adslot_id");
                adbean.resource = jsonItem.optString("resource");
                adbean.control = jsonItem.optInt("control");
                adbean.expired = jsonItem.optInt("expired");
                adbean.clickType = jsonItem.optInt("click_type");
                adbean.deepUrl = jsonItem.optString("deep_url");

                // Defaults when keys are absent: refresh is -1, show_duration 5 and skip 5, while
                // other numbers default to 0 and strings to the empty string.
                adbean.refreshInterval = jsonItem.optInt("refresh", -1);
                adbean.showDuration = jsonItem.optInt("show_duration", 5);
                adbean.skipSeconds = jsonItem.optInt("skip", 5);

                adbean.actionUrls = parseStrings(jsonItem.optJSONArray("action_url"));
                adbean.exposureUrls = parseStrings(jsonItem.optJSONArray("exposure"));
                adbean.clickUrls = parseStrings(jsonItem.optJSONArray("click"));
                // Landing URLs come from "click_url", while "click" holds the click reporting
                // URLs.
                adbean.downloadUrls = parseStrings(jsonItem.optJSONArray("click_url"));

                adbean.logoPosition = jsonItem.optInt("logo_position");
                adbean.logoUrl = jsonItem.optString("logo_url");
                adbean.title = jsonItem.optString("title");
                adbean.description = jsonItem.optString("desc");
                adbean.iconUrl = jsonItem.optString("icon");
                adbean.buttonText = jsonItem.optString("button");
                adbean.imageUrls = parseStrings(jsonItem.optJSONArray("imgs"));
                // createTime is still 0 unless the constructor with a timestamp set it before
                // parsing.
                adbean.timestamp = createTime;
                Logger.info("adbean.refresh " + adbean.refreshInterval + "   click_url " + adbean.downloadUrls);
                // The method returns right after the first bean is added, so a fresh response
                // holds at most one ad even when the array has several.
                if (ads.contains(adbean) == false) {
                    ads.add(adbean);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<String> getExposureUrls(String action, String playTime, String time,
                                        String process, String req_time, String preplaytime) {
        // Each URL getter reads only the first ad and returns null when there is none. It casts
        // that ad to AdBean, which holds for ads added by parseJson.
        if (ads.isEmpty()) {
            return null;
        }
        AdBean curAd = (AdBean) ads.get(0);
        if (curAd == null) {
            return null;
        }
        return replaceMacros(curAd.exposureUrls, action, playTime, time, process, req_time, preplaytime);
    }

    // 点击上报地址
    public List<String> getClickUrls(String action, String playTime, String time,
                                     String process, String req_time, String preplaytime) {
        if (ads.isEmpty()) {
            return null;
        }
        AdBean curAd = (AdBean) ads.get(0);
        if (curAd == null) {
            return null;
        }
        return replaceMacros(curAd.clickUrls, action, playTime, time, process, req_time, preplaytime);
    }

    // 动作上报地址
    public List<String> getActionUrls(String action, String playTime, String time,
                                      String process, String req_time, String preplaytime) {
        if (ads.isEmpty()) {
            return null;
        }
        AdBean curAd = (AdBean) ads.get(0);
        if (curAd == null) {
            return null;
        }
        return replaceMacros(curAd.actionUrls, action, playTime, time, process, req_time, preplaytime);
    }

    public List<String> getLandingUrls(String action, String playTime, String time,
                                       String process, String req_time, String preplaytime) {
        if (ads.isEmpty()) {
            return null;
        }
        AdBean curAd = (AdBean) ads.get(0);
        if (curAd == null) {
            return null;
        }
        // Uses the downloadUrls parsed from "click_url".
        return replaceMacros(curAd.downloadUrls, action, playTime, time, process, req_time, preplaytime);
    }

    @Override
    public AdItem getFirstAd() {
        if (ads != null && !ads.isEmpty()) {
            return ads.get(0);
        }
        return null;
    }
}
