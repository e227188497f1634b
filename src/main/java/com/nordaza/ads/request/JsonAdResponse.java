/*
 * Parses an ad server's JSON reply into AdBean entries in the inherited ads list and turns their
 * tracking URL lists into ready URLs. parse hands the body to parseJson, which also sets
 * requestId, result and adsArray. The URL getters read only the first ad and fill placeholder
 * macros through replaceMacros, and getFirstAd returns that same first entry or null.
 */
package com.nordaza.ads.request;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.nordaza.ads.commonlib.util.LogUtil;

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
	
	/**
	 * The boolean from parseJson is dropped, so callers see the outcome only through ads and the
	 * parsed fields.
	 */
	@Override
	public void parse(String body) {
		parseJson(body);
	}

	 
	 
	 @Override
	 protected List<String> replaceMacros(List<String> urls, String action, String action_cost_time, String time, String status, String req_time, String pre_play_time)
	  {
	    ArrayList replacedUrls = new ArrayList();
	    int size = urls.size();
	    if (TextUtils.isEmpty(status))
	    {
	      status = "1";
	    }
	    for (int i = 0; i < size; i++)
	    {
	      String url = urls.get(i);
	      String replacedUrl = url.replace("{action}", action);
	      replacedUrl = replacedUrl.replace("{play_time}", action_cost_time);
	      replacedUrl = replacedUrl.replace("{time}", time);
	      replacedUrl = replacedUrl.replace("{process}", status);
	      replacedUrl = replacedUrl.replace("{req_time}", req_time);
	      replacedUrl = replacedUrl.replace("{pre_play_time}", pre_play_time);
	      replacedUrls.add(replacedUrl);
	    }
	    return replacedUrls;
	  }
	
	
	 /**
	  * Reads id and result, stores the raw ads array, then builds an AdBean from each entry in
	  * order. It returns true as soon as it adds one bean that ads does not already contain, so
	  * later entries are not read on that call. A missing ads array, or any exception such as a
	  * non-object entry, returns false.
	  */
	 private boolean parseJson(String place) {
	        try {
				JSONObject adJsonObj = new JSONObject(place);
				requestId = adJsonObj.optString("id");	
				// Missing keys read as an empty string for id and 0 for result.
				result = adJsonObj.optInt("result");
				
				LogUtil.info("request result: "+ result);
				
				//* 广告属性集合
				JSONArray adsArray = adJsonObj.optJSONArray("ads");
				
				// Stored before the null check, so a missing array leaves adsArray null.
				this.adsArray = adsArray;
				if (adsArray == null) {
					LogUtil.info("[ads] in response body is null !");
					return false;
				}
				
				for (int i = 0; i < adsArray.length(); i++) {
					JSONObject adObj = adsArray.optJSONObject(i);
					AdBean adBean = new AdBean();
		            adBean.adSlotId = adObj.optInt("adslot_id");
		            
		            //单个素材
		            adBean.resourceUrl = adObj.optString("resource");
		            
		            adBean.controlType = adObj.optInt("control");
	                
	                //素材的过期时间
	                adBean.expireTime = adObj.optInt("expired");
	               // 点击行为
	        		adBean.clickType = adObj.optInt("click_type"); 
	        		
					adBean.deepUrl  = adObj.optString("deep_url");
					
					//素材刷新周期，为空时-1
	                adBean.refreshInterval = adObj.optInt("refresh",-1);
	                
	                //素材展示时间，为空时5
	                adBean.showDuration = adObj.optInt("show_duration",5);
	                
	                //跳过时间，为空时5
	                adBean.skipSeconds = adObj.optInt("skip",5);
	                
	             // action链接
	        		adBean.actionUrls = parseStrings(adObj.optJSONArray("action_url"));
	        		
	        		//* 曝光监控链接集合
	        		adBean.exposureUrls = parseStrings(adObj.optJSONArray("exposure"));
	        		
	        		//* 点击监控链接集合
	        		adBean.clickUrls = parseStrings(adObj.optJSONArray("click"));
	        		
	        		//点击跳转链接
	        		adBean.downloadUrls = parseStrings(adObj.optJSONArray("click_url"));
	        		
	        		//* 素材等有关内容
	                adBean.logoPosition = adObj.optInt("logo_position");
	                adBean.logoUrl = adObj.optString("logo_url");
	                adBean.title = adObj.optString("title");
	                adBean.description = adObj.optString("desc");
	                adBean.icon = adObj.optString("icon");
	                adBean.buttonText = adObj.optString("button");
	    			adBean.imageUrls = parseStrings(adObj.optJSONArray("imgs"));
	    			 // 视频解析
	    	        adBean.videos= parseVideos(adObj.optJSONArray("videos"));
	    			// createTime is the value at parse time. postRequest sets createTime only
	    			// after the constructor has run.
	    			adBean.fetchTime = createTime;
	    			LogUtil.info("adbean.refresh "+adBean.refreshInterval+"   click_url "+adBean.downloadUrls);
	    			if(!ads.contains(adBean)){
	    				ads.add(adBean);
	    				return true;
	    			}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			
	        return false;
	    }
	 
	 /**
	  * Maps file to url, shot to path and duration to size. A null or empty array gives an empty
	  * list, and non-object entries are skipped.
	  */
	 private List<ResourceInfo> parseVideos(JSONArray videosArray) {
		List<ResourceInfo> result = new ArrayList<ResourceInfo>();
		if (videosArray != null && videosArray.length() > 0) {
			for (int i = 0; i < videosArray.length(); i++) {
				JSONObject videoObject = videosArray.optJSONObject(i);
				if (videoObject != null) {
					ResourceInfo info = new ResourceInfo();
					info.url = videoObject.optString("file");
					info.path = videoObject.optString("shot");
					info.size = videoObject.optInt("duration");
					result.add(info);
				}
			}
		}
		return result;
	 }

	/**
	 * Builds the URLs from the first ad only, and an empty ads list gives null. process_code fills
	 * {process} and prePlayTime fills {pre_play_time}.
	 */
	public List<String> getExposureUrls(String action,
			String action_cost_time, String time, String process_code,
			String req_time, String prePlayTime) {
		if (ads.isEmpty()) {
			return null;
		}
		AdBean adData = (AdBean)ads.get(0);
		if (adData == null) {
			return null;
		}
		List<String> exposureUrls = adData.exposureUrls;
		
		return replaceMacros(exposureUrls, action, action_cost_time, time, process_code, req_time, prePlayTime);
	}

	public List<String> getClickUrls(String action,
			String action_cost_time, String time, String process_code,
			String req_time, String prePlayTime) {
		if (ads.isEmpty()) {
			return null;
		}
		AdBean adData = (AdBean)ads.get(0);
		if (adData == null) {
			return null;
		}
		List<String> clickUrls = adData.clickUrls;
		
		return replaceMacros(clickUrls, action, action_cost_time, time, process_code, req_time, prePlayTime);
	}

	public List<String> getActionUrls(String action,
			String action_cost_time, String time, String process_code,
			String req_time, String prePlayTime) {
		if (ads.isEmpty()) {
			return null;
		}
		AdBean adData = (AdBean)ads.get(0);
		if (adData == null) {
			return null;
		}
		List<String> actionUrls = adData.actionUrls;
		
		return replaceMacros(actionUrls, action, action_cost_time, time, process_code, req_time, prePlayTime);
	}

	public List<String> getLandingUrls(String action,
			String action_cost_time, String time, String process_code,
			String req_time, String prePlayTime) {
		if (ads.isEmpty()) {
			return null;
		}
		AdBean adData = (AdBean)ads.get(0);
		if (adData == null) {
			return null;
		}
		// The landing URLs are the click_url list that parseJson stored in downloadUrls.
		List<String> landingUrls = adData.downloadUrls;
		
		return replaceMacros(landingUrls, action, action_cost_time, time, process_code, req_time, prePlayTime);
	}

	@Override
	public AdItem getFirstAd() {
		// Unlike the URL getters, this method also checks ads for null.
		if(ads!= null && !ads.isEmpty()){
			 return ads.get(0);
		}
		return null;
	}

}
