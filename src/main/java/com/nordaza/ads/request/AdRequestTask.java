/*
 * Builds and sends one ad request on a background thread and hands the parsed reply back to an
 * AdLoader. The constructor reads the loader's AdRequest, then collectDeviceInfo copies location,
 * device, carrier, OS and config values into fields. doInBackground2 checks connectivity and calls
 * postRequest, which builds the JSON body, POSTs it to AdConfig.baseUrl and wraps the reply in a
 * response class chosen by ad type. onPostExecute then reports either an error code or the
 * response to the callback. Location and carrier codes are cached in the shared AdConfig
 * singleton, so later tasks reuse them.
 */
package com.nordaza.ads.request;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.ad.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.LogUtil;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.commonlib.util.SignUtils;
import com.nordaza.ads.commonlib.util.StreamUtils;

public class AdRequestTask extends BackgroundTask<Void, Integer, AdResponse> {
	
	/**
	 * Receives onResponse or onError. It also supplies the AdRequest that the constructor reads,
	 * so it must not be null when the task is created.
	 */
	private final AdLoader callback;
	/**
	 * Sent as ad_block_key and stamped on the response. The constructor replaces it with the
	 * request's orientation value whenever that value is not -1.
	 */
	private int blockKey;
	
	private AdType adType = null;
	/**
	 * These start as the DeviceInfo sizes and are replaced by the AdRequest width and height when
	 * a request exists. They are sent as the adslot width and height.
	 */
	private int screenWidth = DeviceInfo.screenWidth;
	private int screenHeight = DeviceInfo.screenHeight;
	private Context context;
	private String orientation;
	private String androidId;
	private String manufacturer;
	private String model;
	private String brand;
	/**
	 * These stay 0 unless config.locationPrecision is -1, so the geo block sends 0.0 for both
	 * whenever rounding is configured or no location was found.
	 */
	private float latitude;
	private float longitude;
	private String locationTime;
	private String locationAccuracy;
	private boolean debugFlag;
	private String operatorName;
	private boolean firstLaunch;
	private String channel;
	
	private int minDelay = -1;
	private int maxDelay = -1;
	private boolean useAlt = false;
	
	private String mcc;
	private String mnc;
	
	private int networkType;
	private String timeZone;
	private String language;
	
	private String videoSupported;
	private float ratio = 0;
	private String autoClose;
	private ArrayList<Pair<String, String>> extraParams;
	private final AdRequest params;
	private String actionTypes;
	static HashSet<String> stringSet = null;
	
	private boolean isTablet = false;
	
	/**
	 * Request time in whole seconds, set by buildRequestBody and read by buildSign, so
	 * detected_time and the signature use one value.
	 */
	private long detectedTime;
	/**
	 * Defaults for any part the OS release string does not supply; they are sent in os_version.
	 */
	private int osMajor = 5;
	private int osMinor = 0;
	private int osMicro = 1;
	/**
	 * The last body built, kept so postRequest can attach it to the response.
	 */
	private JSONObject requestBody = null;
	
	/**
	 * params is read before collectDeviceInfo runs, because that method uses it for margins and
	 * request options. With no AdRequest, adType stays null and the slot size keeps the DeviceInfo
	 * values.
	 */
	public AdRequestTask(Context ctx, int blockKey, AdLoader callback){
		this.context = ctx;
		this.blockKey = blockKey;
		this.callback = callback;
		params = callback.getAdRequest();
		
		
		if(params != null){
			if(params.getOrientation() != -1){
				this.blockKey = params.getOrientation();
			}
			this.adType = params.getAdType();
			// The request's own context, when given, replaces the one passed in.
			if(params.getContext() != null) {
				this.context = params.getContext();
			}
			screenWidth = params.getWidth();
			screenHeight = params.getHeight();
		}
		else{
			LogUtil.error("AdRequestTask RequestParameters is null.");
		}
		
		// This can call notifyFailure(0) and cancel(true) before the task is ever executed, when
		// the network-state permission check fails.
		collectDeviceInfo();
	}
	
	/**
	 * Fills the per-request fields in this order: location, a network-state permission gate, then
	 * device, carrier, request options, tags and OS version. An early return at the gate leaves
	 * every later field at its default.
	 */
	private void collectDeviceInfo(){
		Location cachedLocation = AdConfig.getInstance().lastLocation;
		Location bestLocation = null;
		// With location disabled, bestLocation stays null, and the step below then clears any
		// cached location.
		if (AdConfig.getInstance().locationEnabled)
		{
			if (cachedLocation != null)
			{
				// A cached location is reused without asking the providers again.
				bestLocation = cachedLocation;
			}
			else
			{
				// Do we have permission to access this?
				try
				{
					// Fine location permission is tried first; coarse permission is enough when
					// fine is denied.
					int perm;
					perm = AppUtils.appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
					if (perm != PackageManager.PERMISSION_GRANTED)
					{
						perm = AppUtils.appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
					}
					
					if (perm != PackageManager.PERMISSION_GRANTED)
					{
						LogUtil.info("permissions_missing_location");
					}
					else
					{
						// Get system service for location.
						LocationManager lm = (LocationManager)AppUtils.appContext.getSystemService(Context.LOCATION_SERVICE);
						// Ask the location providers for the most recent location.
						List<String> providers = lm.getProviders(true);
						// Keeps the newest fix. A later provider's fix replaces the current one
						// only when both fix times are positive and the later one is greater, for
						// example 2000 over 1000. A time of 0 on either side keeps the current
						// fix.
						for (String provider : providers)
						{
							Location location = lm.getLastKnownLocation(provider);
							if (location == null) {
								continue;
							}
							if ((bestLocation == null) || ((location.getTime() > 0L) && (bestLocation.getTime() > 0L) && (location.getTime() > bestLocation.getTime()))) {
								bestLocation = location;
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any exception leaves bestLocation as found so far, and collection goes on.
					LogUtil.error("check android.permission.ACCESS_FINE_LOCATION fail:" + e.getMessage());
				}
			}
		}
		
		// Runs only when the result differs from the cache. A newly found fix is rounded and
		// cached, and a null result with location disabled clears an old cache entry.
		if (cachedLocation != bestLocation) {
			applyLocation(bestLocation);
		}
		if (bestLocation != null)
		{
			if (AdConfig.getInstance().locationPrecision == -1)
			{
				latitude = ((float)bestLocation.getLatitude());
				longitude = ((float)bestLocation.getLongitude());
			}
			locationAccuracy = ("" + bestLocation.getAccuracy());
			// Age of the fix in milliseconds, clamped at 0 when the fix time is ahead of the
			// clock. For example, a current time of 10000 and a fix at 7000 give "3000".
			locationTime = ("" + Math.max(0L, System.currentTimeMillis() - bestLocation.getTime()));
		}
		else
		{
			locationTime = "";
			locationAccuracy = "";
		}
		
		try
		{
			int networkAccess = AppUtils.appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
                
			// Without network-state permission the task reports error code 0 and is cancelled, and
			// the remaining fields keep their defaults.
			if (networkAccess != PackageManager.PERMISSION_GRANTED) {
				LogUtil.error("string.permissions_missing_network_state)");
				
				notifyFailure(0);
				cancel(true);
				return;
			}
		}
		catch (Exception e)
		{
			LogUtil.error("check android.permission.ACCESS_NETWORK_STATE fail:" + e.getMessage());
			
			notifyFailure(0);
			cancel(true);
			return;
		}
		
		final AdConfig config = AdConfig.getInstance();
		
		int orientation = AppUtils.appContext.getResources().getConfiguration().orientation;
		// Landscape maps to "h"; every other orientation value maps to "v".
		this.orientation = orientation == Configuration.ORIENTATION_LANDSCAPE ? "h" : "v";
		this.androidId = android.provider.Settings.Secure.getString(AppUtils.appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		this.manufacturer = DeviceInfo.manufacturer;
		this.model = DeviceInfo.model;
		this.brand = DeviceInfo.brand;
		
		// Debug flag
		this.debugFlag = AdConfig.getInstance().initialized;
		
		// The operator name is looked up once and cached in config.userAgent. A SecurityException
		// caches an empty string, so later tasks skip the lookup.
		if (config.userAgent == null) {
			TelephonyManager tm = (TelephonyManager)AppUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				config.userAgent = tm.getNetworkOperatorName();
			}catch(SecurityException se){
				config.userAgent = "";
			}
		}
		this.operatorName = config.userAgent;
		
		this.firstLaunch = config.firstLaunch;
		this.channel = config.deviceId;
		
		if (useAlt) {
			maxDelay = params.getMarginLeft();
			minDelay = params.getMarginTop();
			
			if (minDelay > 0 && maxDelay <= 0) {
			}
		} else if (params != null) {
			maxDelay = params.getMarginStart();
			minDelay = params.getMarginEnd();
		}
		
		// Splits the network operator code into its first three digits and the rest, for example
		// "12345" becomes "123" and "45". This is done once and cached in config.mobileCountryCode and
		// config.mobileNetworkCode; codes shorter than 5 characters leave both null.
		if(config.mobileCountryCode == null || config.mobileNetworkCode == null){
			TelephonyManager tm = (TelephonyManager) AppUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tm.getNetworkOperator();
	        int phoneType = tm.getPhoneType();
	        int simState = tm.getSimState();
	        
	        // On a CDMA phone with a ready SIM, the SIM operator code is used instead of the
	        // network operator.
	        if (TelephonyManager.PHONE_TYPE_CDMA == phoneType) {
	            if (TelephonyManager.SIM_STATE_READY == simState)
	                networkOperator = tm.getSimOperator();
	        }
	        if ((null != networkOperator) && (5 <= networkOperator.length())) {
	            config.mobileCountryCode = networkOperator.substring(0, 3);
	            config.mobileNetworkCode = networkOperator.substring(3);
	        }
		}
		mcc = config.mobileCountryCode;
		mnc = config.mobileNetworkCode;		
		networkType = NetworkUtils.getNetworkType(AppUtils.appContext);
		// An empty configured time zone falls back to "+0800", which is sent as time_zone.
		if(TextUtils.isEmpty(AdConfig.getInstance().timeZone)){
			this.timeZone = "+0800";
		} else {
			this.timeZone = AdConfig.getInstance().timeZone;
		}
				
		if (params != null) {
			// autoClose is "1" only when the scale is 0 or less and autoplay is on. A scale of 1.5
			// gives "0" whatever autoplay says.
			videoSupported = params.isSkipEnabled() ? "1" : "0";
			ratio = params.getScale();
			autoClose = ratio <= 0 ? (params.isAutoPlay() ? "1" :"0") : "0";
			extraParams = params.getPairs();
		}
		
		this.mcc = config.mobileCountryCode;
		this.mnc = config.mobileNetworkCode;
		
		this.language = config.language;
		
		StringBuilder sb = new StringBuilder();
		// Joins the configured tags with commas: tags a and b give "a,b", and no tags give an
		// empty string.
		Iterator tagIterator = config.tags.iterator();
		while (tagIterator.hasNext())
		{
			String tag = (String)tagIterator.next();
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(tag);
		}
		actionTypes = sb.toString();
		
		// Decides whether device_type is sent as 2 or 1.
		isTablet = DeviceInfo.isTablet(AppUtils.appContext);
		try {
			String version = android.os.Build.VERSION.RELEASE;
			// Parses the release string into its parts. "8.1.0" gives 8, 1, 0 and "7.1" gives 7, 1
			// with micro left at 1; "9" gives 9 with minor and micro left at 0 and 1. A
			// non-numeric part throws, and the fields assigned before it are kept.
			String[] versions = version.split("\\.");
			if (versions.length >= 3) {
				this.osMajor = Integer.valueOf(versions[0]);
				this.osMinor = Integer.valueOf(versions[1]);
				this.osMicro = Integer.valueOf(versions[2]);
			} else if (versions.length >= 2) {
				this.osMajor = Integer.valueOf(versions[0]);
				this.osMinor = Integer.valueOf(versions[1]);
			} else {
				this.osMajor = Integer.valueOf(versions[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches a location in AdConfig, rounding it to config.locationPrecision decimal places. This
	 * mutates the passed Location itself. When location is disabled the cache is cleared whatever
	 * is passed.
	 */
	public static void applyLocation(final Location location)
	{
		final AdConfig config = AdConfig.getInstance();
		if (AdConfig.getInstance().locationEnabled)
		{
			if (config.locationPrecision != -1)
			{
				if (location != null)
				{
					// For precision 2, n is 100, so latitude 31.23456 becomes round(3123.456) /
					// 100 = 31.23.
					double n = Math.pow(10.0D, config.locationPrecision);
					
					double roundedLatitude = Math.round(location.getLatitude() * n) / n;
					
					double roundedLongitude = Math.round(location.getLongitude() * n) / n;
					
					location.setLatitude(roundedLatitude);
					location.setLongitude(roundedLongitude);
				}
			}
			// Stored as passed, including null, while location is enabled.
			config.lastLocation = location;
		}
		else
		{
			config.lastLocation = null;
		}
	}
	
	@Override
	protected AdResponse doInBackground2(Void... unused){
		AdResponse result = null;
		
		if (!NetworkUtils.isNetworkAvailable(AppUtils.appContext)) {
			LogUtil.info("AdRequestTask NetWork not connect.");
			return null;
		}
        result = postRequest();
		
        return result;
	}
	
	/**
	 * Every failure path returns a shared AdLoader error response instead of throwing, whether
	 * from a bad base URL, a non-200 status or any exception. The video variant is used for
	 * VIDEO_AD and INSTREAM_AD, and the connection is disconnected in all cases.
	 */
	private AdResponse postRequest(){
		HttpURLConnection httpURLConnection = null;
        AdResponse result = null;
		java.net.URL url = null;
		try {
			url = new java.net.URL(AdConfig.baseUrl);
		} catch (MalformedURLException e) {
			LogUtil.info("String convert to URL exception");
			if(adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
				return AdLoader.videoErrorResponse;
			}
			return AdLoader.errorResponse;
		}
		
		try {
	        httpURLConnection = (HttpURLConnection) url.openConnection();
	        
	        httpURLConnection.setUseCaches(false);
	        httpURLConnection.setInstanceFollowRedirects(true);
	        // The connect timeout is 10 * 6000 = 60000 ms and the read timeout is 5 * 6000 = 30000
	        // ms.
	        httpURLConnection.setConnectTimeout(10 * 6000);
	        httpURLConnection.setReadTimeout(5 * 6000);
	        httpURLConnection.setDoInput(true);
	        httpURLConnection.setDoOutput(true);
	        httpURLConnection.setRequestMethod("POST");
	        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
	        httpURLConnection.setRequestProperty("Charset", "UTF-8");
	        
	        // The body is built before connect, which also fixes detectedTime and requestBody for
	        // this request. A JSONException or a null adType thrown while building ends in the
	        // error response from the catch blocks below.
	        String postStr = buildRequestBody();
	        LogUtil.info("PostContent "+postStr);
	        // Content-Length counts UTF-8 bytes, not characters, so a multi-byte character adds
	        // more than one to the length.
	        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postStr.getBytes("UTF-8").length));
	        httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
	        
	        // Starts the query
	        httpURLConnection.connect();
			
	        OutputStream os = httpURLConnection.getOutputStream();
	        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
	        bw.write(postStr);
	        bw.flush();
	        bw.close();
	        os.close();
	        
	        int errorResponseCode = httpURLConnection.getResponseCode();
	        // Any status other than 200, including other 2xx codes, counts as failure. The error
	        // body is read only to log it.
	        if(errorResponseCode != 200){
	        	LogUtil.info("errorResponseCode = " + errorResponseCode);
	        	if(httpURLConnection.getErrorStream()!=null){
	        		InputStream errorIS = httpURLConnection.getErrorStream();
	        		String error = StreamUtils.readString(errorIS, "UTF-8");
	        		LogUtil.info("errorResponseCode = " + error);
	        	}
	        	
	        	if(adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
					return AdLoader.videoErrorResponse;
				}
				return AdLoader.errorResponse;
			}
	        
	        // Headers are read before the body and passed to the response constructor.
	        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
	        
	        InputStream is = httpURLConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String readLine = null;
			
			// readLine drops line breaks, so the body passed on is the lines joined with nothing
			// between them.
			while( (readLine = br.readLine()) != null){
				sb.append(readLine);
			}
			is.close();
			br.close();
	        
	        String responseBody = sb.toString();
	        // Video and in-stream slots are parsed by NewReportProvider, and every other type by
	        // JsonAdResponse.
	        if(adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
				result = new NewReportProvider(responseBody, headerFields);
			} else{
				result = new JsonAdResponse(responseBody, headerFields);
			}
	        result.setRequestBody(getRequestBody());
	        result.setBlockKey(blockKey);
	        // Stamps the reply with the time it was received and the block key used.
	        result.createTime = System.currentTimeMillis();
	        
        } catch (IOException e) {
        	LogUtil.info("doPostRequest "+e.toString());
        	if(adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
				return AdLoader.videoErrorResponse;
			} else {
				return AdLoader.errorResponse;
			}
        } catch (Exception e) {
        	LogUtil.info("doPostRequest "+e.toString());
        	if(adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
				return AdLoader.videoErrorResponse;
			}
			return AdLoader.errorResponse;
        }finally{
        	if(httpURLConnection != null){
        		httpURLConnection.disconnect();
            }
        }
		
		return result;
	}
	
	/**
	 * Assembles the JSON body from the fields collectDeviceInfo filled: version, language, time
	 * and zone at the top, then a geo object, a one-element adslot array, and a mobile object with
	 * device, carrier, OS and app data. It sets detectedTime before buildSign reads it and stores
	 * the finished object in requestBody for postRequest.
	 */
	private String buildRequestBody() throws JSONException {
		JSONObject reqBody = new JSONObject();
		
		String sdk_version = "3.2.0";
		
		reqBody.put("sdk_version", sdk_version);
		// is_test is sent, always as false, only when sdkReady is set; otherwise the key is
		// absent.
		if (AdConfig.getInstance().sdkReady)
		{
			reqBody.put("is_test", false);
		}
		if (!TextUtils.isEmpty(language))
		{
			reqBody.put("detected_language", language);
		}
		// Seconds since the epoch. buildSign, called further down in this method, signs this same
		// value.
		detectedTime = System.currentTimeMillis() / 1000L;
		reqBody.put("detected_time", detectedTime);
		if (!TextUtils.isEmpty(timeZone)) {
			reqBody.put("time_zone", timeZone);
		}
		
		JSONObject geo = new JSONObject();
		reqBody.put("geo", geo);
		geo.put("latitude", (double)latitude);
		geo.put("longitude", (double)longitude);
		
		JSONArray adslot = new JSONArray();
		JSONObject adInfo = new JSONObject();
		adInfo.put("ad_block_key", blockKey);
		// adType is null when the task had no AdRequest, and this call then throws; postRequest
		// catches the exception.
		adInfo.put("adslot_type", adType.getType());
		adInfo.put("width", screenWidth);
		adInfo.put("height", screenHeight);
		adslot.put(adInfo);
		
		reqBody.put("adslot", adslot);
		
		JSONObject mobile = new JSONObject();
		if (!TextUtils.isEmpty(androidId)) {
			mobile.put("android_id", androidId);
		}
		// Tablets are sent as 2 and other devices as 1.
		mobile.put("device_type", isTablet ? 2 : 1);
		mobile.put("platform", 2);
		
		JSONObject os_version = new JSONObject();
		os_version.put("os_version_major", osMajor);
		os_version.put("os_version_minor", osMinor);
		os_version.put("os_version_micro", osMicro);
		mobile.put("os_version", os_version);
		
		mobile.put("brand", brand);
		mobile.put("model", model);
		// These are the DeviceInfo screen sizes, which can differ from the slot width and
		// height above.
		mobile.put("screen_width", DeviceInfo.screenWidth);
		mobile.put("screen_height", DeviceInfo.screenHeight);
		
		int carrier_id = 0;
		// carrier_id joins the two codes and parses the result, so "310" and "260" give 310260. A
		// missing part or a non-numeric result leaves it at 0.
		if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)) {
			String id = mcc + mnc;
			try {
				carrier_id = Integer.parseInt(id);
			} catch (Exception e) {
				LogUtil.info("parseInt "+e.toString());
			}
		}
		mobile.put("carrier_id", carrier_id);
		mobile.put("wireless_network_type", networkType);
		mobile.put("for_advertising_id", DeviceInfo.imei);
		
		JSONObject mobile_app = new JSONObject();
		mobile_app.put("app_bundle_id", AdConfig.getInstance().packageName);
		mobile_app.put("first_launch", firstLaunch);
		mobile_app.put("sign", buildSign());
		
		// An empty subChannel is only logged. Integer.valueOf below then throws
		// NumberFormatException, and postRequest returns an error response.
		if(TextUtils.isEmpty(AdConfig.getInstance().subChannel)){
			LogUtil.info("app_id is null !");
		}
		mobile_app.put("app_id", Integer.valueOf(AdConfig.getInstance().subChannel));
		
		mobile.put("mobile_app", mobile_app);
		
		reqBody.put("mobile", mobile);
		// Kept so that getRequestBody returns exactly what was sent.
		requestBody = reqBody;
		return reqBody.toString();
	}
	
	public JSONObject getRequestBody() {
	    return requestBody;
	}
	
	/**
	 * Signs channelId, appSecret and detectedTime concatenated with no separator. detectedTime
	 * must already be set, which holds because buildRequestBody assigns it before calling this
	 * method.
	 */
	private String buildSign(){
		StringBuffer sb = new StringBuffer();
		sb.append(AdConfig.getInstance().channelId).append(AdConfig.getInstance().appSecret).append(detectedTime);
		return SignUtils.sign(sb.toString());
	}
	
	@Override
	protected void onPostExecute(AdResponse result){
		// Check for invalid responses
		if (result == null)
        {
			LogUtil.info("check for invalid responses");
			notifyFailure(-1);
			return;
        }
        if (result.isHttpError()) {
        	LogUtil.info("result.isHttpError()");
        	notifyFailure(1);
        	return;
          }
        
        if(callback != null){
			callback.onResponse(result);
		}
	}
	
	/**
	 * The code is dropped when no callback was given.
	 */
	private void notifyFailure(int code) {
		if (callback != null) {
			callback.onError(code);
		}
	}
}
