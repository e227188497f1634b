/*
 * Parses the ad server's JSON body into a VideoAdBean and serves that ad's tracking URL lists with
 * their placeholders filled in. parse delegates to parseResponse, which sets requestId and result
 * and appends an ad to ads. Each getter then reads ads.get(0) and returns a new list built by
 * replaceMacros, or null when no ad is held.
 */
package com.nordaza.ads.request;

import com.nordaza.ads.commonlib.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewReportProvider extends AdResponse{


    public NewReportProvider(String body, Map<String, List<String>> headers) {
        super(body, headers);
    }

    public NewReportProvider(boolean httpError){
        super(httpError);
    }

    @Override
    public void parse(String body) {
        parseResponse(body);
    }

    /**
     * Replaces every occurrence of each of the six placeholders with the arguments in parameter
     * order; URLs without a placeholder keep their text. Example: "/t?a={action}&s={time}" with
     * actionId "6" and time "42" becomes "/t?a=6&s=42". The input list is left unchanged.
     */
    @Override
    protected List<String> replaceMacros(List<String> urls, String actionId, String playTime, String time, String process, String reqTime, String prePlayTime) {
        List<String> newUrls = new ArrayList<>();
        for(String url : urls){
            String newUrl = url.replace("{action}", actionId);
            newUrl = newUrl.replace("{play_time}", playTime);
            newUrl = newUrl.replace("{time}", time);
            newUrl = newUrl.replace("{process}", process);
            newUrl = newUrl.replace("{req_time}", reqTime);
            newUrl = newUrl.replace("{pre_play_time}", prePlayTime);

            newUrls.add(newUrl);
        }

        return newUrls;
    }

    /**
     * Returns true right after adding the first ad in the array that ads does not already contain,
     * so one call adds at most one ad. It returns false when the array is empty, when every ad is
     * already present, or when parsing throws, including when "ads" is missing and adsArray is
     * null.
     */
    private boolean parseResponse(String content){
        try {
            JSONObject root = new JSONObject(content);
            requestId = root.optString("id");
            result = root.optInt("result");
            Logger.info("request result: " + result);

            adsArray = root.optJSONArray("ads");
            int length = adsArray.length();

            for(int i = 0; i < length; i++){
                JSONObject adsObject = adsArray.optJSONObject(i);
                VideoAdBean videoAd = new VideoAdBean();
                videoAd.adSlotId = adsObject.optInt("adslot_id");
                videoAd.videoName = adsObject.optString("v_name");
                // Key mapping: imageUrl takes "web_temp" (the template zip), materialUrl takes
                // "web_res" and packageName takes "deep_url"; AdResourceLoader reads these fields
                // to find and unzip the downloads.
                videoAd.imageUrl = adsObject.optString("web_temp");
                videoAd.materialUrl = adsObject.optString("web_res");
                videoAd.packageName = adsObject.optString("deep_url");
                videoAd.videoUrl = adsObject.optString("v_file");
                videoAd.videoDuration = adsObject.optInt("v_duration");
                videoAd.videoControl = adsObject.optInt("v_control");
                videoAd.videoSkip = adsObject.optInt("v_skip");
                videoAd.clickType = adsObject.optInt("click_type");
                videoAd.expireMinutes = adsObject.optInt("expired");
                videoAd.productName = adsObject.optString("p_name");
                videoAd.pictureUrl = adsObject.optString("v_img");
                videoAd.logoPosition = adsObject.optInt("logo_position");
                videoAd.logoUrl = adsObject.optString("logo_url");
                //是否支持自动旋转
                videoAd.autoRotate = adsObject.optBoolean("auto_rotate", false);

                videoAd.videoExposureUrls = parseStrings(adsObject.optJSONArray("video_exposure"));
                videoAd.imageExposureUrls = parseStrings(adsObject.optJSONArray("image_exposure"));
                // Both exposure arrays are merged into imageExposureUrls, and below both click
                // arrays into imageClickUrls, so one image exposure or image click report covers
                // both keys.
                videoAd.imageExposureUrls.addAll(parseStrings(adsObject.optJSONArray("exposure")));
                videoAd.imageClickUrls = parseStrings(adsObject.optJSONArray("image_click"));
                videoAd.imageClickUrls.addAll(parseStrings(adsObject.optJSONArray("click")));

                videoAd.actionUrls = parseStrings(adsObject.optJSONArray("action_url"));

                videoAd.clickUrls = parseStrings(adsObject.optJSONArray("click_url"));

                if(ads.contains(videoAd)){
                    continue;
                }

                ads.add(videoAd);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * 获取行为Action链接
     */
    public List<String> getActionUrls(String actionId, String playTime, String time, String process, String reqTime, String prePlayTime){
        // A null result reaches ReportTask as a list that sends nothing.
        if(ads.isEmpty()){
            return null;
        }
        VideoAdBean videoAd = (VideoAdBean) ads.get(0);
        if(videoAd == null){
            return null;
        }

        return replaceMacros(videoAd.actionUrls, actionId, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * 获取点击Click链接
     */
    public List<String> getClickUrls(String actionId, String playTime, String time, String process, String reqTime, String prePlayTime){
        if(ads.isEmpty()){
            return null;
        }
        VideoAdBean videoAd = (VideoAdBean) ads.get(0);
        if(videoAd == null){
            return null;
        }

        return replaceMacros(ads.get(0).clickUrls, actionId, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * 获取图片曝光链接
     */
    public List<String> getImageExposureUrls(String actionId, String playTime, String time, String process, String reqTime, String prePlayTime){
        if(ads.isEmpty()){
            return null;
        }

        VideoAdBean videoAd = (VideoAdBean) ads.get(0);
        if(videoAd == null){
            return null;
        }

        return replaceMacros(videoAd.imageExposureUrls, actionId, playTime, time, process, reqTime, prePlayTime);
    }


    /**
     * 获取视频曝光链接
     */
    public List<String> getVideoExposureUrls(String actionId, String playTime, String time, String process, String reqTime, String prePlayTime){
        if(ads.isEmpty()){
            return null;
        }
        VideoAdBean videoAd = (VideoAdBean) ads.get(0);
        if(videoAd == null){
            return null;
        }
        return replaceMacros(videoAd.videoExposureUrls, actionId, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * 获取图片点击链接
     */
    public List<String> getImageClickUrls(String actionId, String playTime, String time, String process, String reqTime, String prePlayTime){
        if(ads.isEmpty()){
            return null;
        }
        VideoAdBean videoAd = (VideoAdBean) ads.get(0);
        if(videoAd == null){
            return null;
        }
        return replaceMacros(videoAd.imageClickUrls, actionId, playTime, time, process, reqTime, prePlayTime);
    }

}
