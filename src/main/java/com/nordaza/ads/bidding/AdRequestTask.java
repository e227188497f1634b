/*
 * Builds, sends and reports one ad request on a background task. The constructor takes the
 * AdRequest, context and slot size from the AdLoader, and loadDeviceInfo then fills the fields
 * with location, device, carrier, locale and OS-version data, caching some of it in the AdConfig
 * singleton for later tasks. doInBackground2 checks connectivity, and requestAd POSTs the JSON
 * made by buildRequestJson, wrapping the reply as a NewReportProvider for video and in-stream ads
 * or a JsonAdResponse otherwise. onPostExecute hands the result to the loader's onResponse or
 * onError, with 0 for a missing network-state permission, -1 for no network and 1 for a response
 * flagged as an HTTP error.
 */
package com.nordaza.ads.bidding;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.request.AdLoader;
import com.nordaza.ads.request.AdRequest;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.NewReportProvider;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.SignUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.NetworkUtils;
import com.nordaza.ads.commonlib.util.SimpleBackgroundTask;
import com.nordaza.ads.commonlib.util.StreamUtils;
import com.nordaza.ads.commonlib.ad.AdType;

public class AdRequestTask extends SimpleBackgroundTask<Void, Integer, AdResponse> {
    private Context context;
    /**
     * Sent as ad_block_key; replaced by the request's orientation whenever that is not -1.
     */
    private int adBlockKey;
    private final AdLoader loader;

    private JSONObject requestBody = null;
    private String androidId;
    private String manufacturer;
    private String brand;
    private String model;
    private boolean adTrackingEnabled;
    private String operatorName;
    private boolean firstLaunch;
    private String extraInfo;

    private float latitude;
    private float longitude;
    private String locationAge;
    private String locationAccuracy;

    private String orientation;
    private String mobileCountryCode;
    private String mobileNetworkCode;
    private int connectionType;

    private String skipEnabledFlag;
    private String autoPlayFlag;
    private int maxDurationSeconds = -1;
    private int minDurationSeconds = -1;

    /**
     * Copied from the request's scale; a positive value forces autoPlayFlag to "0".
     */
    private float sizeRatio = 0;
    private boolean videoMode = false;

    private String timeZone;
    private String language;
    private String actionTypes;

    private boolean tablet;
    /**
     * Starts as the device screen size, is replaced by the request's width and height when params
     * is present, and is sent as the slot size.
     */
    private int screenWidth = DeviceInfo.screenWidth;
    private int screenHeight = DeviceInfo.screenHeight;
    private final AdRequest params;
    private ArrayList<Pair<String, String>> extraParams;
    private AdType adType = null;
    static HashSet<String> keywords = null;
    private long detectedTime;

    /**
     * These defaults are kept for any part of the OS release string that is missing or fails to
     * parse.
     */
    private int osMajorVersion = 5;
    private int osMinorVersion = 0;
    private int osMicroVersion = 1;

    public AdRequestTask(Context context, int adBlockKey, AdLoader loader) {
        this.context = context;
        this.adBlockKey = adBlockKey;
        this.loader = loader;

        this.params = loader.getAdRequest();
        if (params != null) {
            // An orientation other than -1 takes the place of the block key passed in by the
            // loader.
            if (params.getOrientation() != -1) {
                this.adBlockKey = params.getOrientation();
            }

            this.adType = params.getAdType();
            if (params.getContext() != null) {
                this.context = params.getContext();
            }
            this.screenWidth = params.getWidth();
            this.screenHeight = params.getHeight();
        } else {
            // Construction continues with null params; building the request body later throws on
            // the null adType, and requestAd returns the shared error response.
            Logger.error("AdRequestTask RequestParameters is null.");
        }

        // Runs on the thread that creates the task, before execute, so every device field is fixed
        // before the background request is built.
        loadDeviceInfo();
    }

    /**
     * 准备请求相关的设备信息
     */
    private void loadDeviceInfo() {
        AdConfig config;
        Location location = null;
        Location curLocation = AdConfig.getInstance().lastLocation;
        // Location is gathered only when enabled in AdConfig. A cached lastLocation takes priority
        // over querying providers, and with neither location permission granted no location is
        // read.
        if (AdConfig.getInstance().locationEnabled) {
            if (curLocation != null) {
                location = curLocation;
            } else if ((context.checkCallingOrSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (context.checkCallingOrSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                Logger.info("permissions_missing_location");
            } else {
                LocationManager manager = (LocationManager) this.context.getSystemService("location");
                // The newest last-known fix among the enabled providers is kept. A fix replaces
                // the current pick only when both times are positive and it is later, so a time of
                // 0 on either side causes no replacement.
                for (String provider : manager.getProviders(true)) {
                    Location locationFromProvider = manager.getLastKnownLocation(provider);
                    if (locationFromProvider == null) {
                        continue;
                    }

                    if (location == null) {
                        location = locationFromProvider;
                    } else if ((locationFromProvider.getTime() > 0 && location.getTime() > 0) &&
                            (locationFromProvider.getTime() > location.getTime())) {
                        location = locationFromProvider;
                    }
                }
            }
        }
        // A newly read location, or null when location is disabled while a cached one exists, goes
        // through updateLocation, which rounds it and stores it in AdConfig.
        if (curLocation != location) {
            updateLocation(location);
        }
        if (location != null) {
            // Coordinates are copied only when no rounding precision is configured. Otherwise
            // latitude and longitude stay 0 in the request, while accuracy and age are still
            // filled.
            if (AdConfig.getInstance().locationPrecision == -1) {
                latitude = (float) location.getLatitude();
                longitude = (float) location.getLongitude();
            }
            locationAccuracy = "" + location.getAccuracy();
            // Milliseconds since the fix, clamped at 0 for a fix stamped in the future; a fix 1500
            // ms old gives "1500".
            locationAge = "" + Math.max(0L, System.currentTimeMillis() - location.getTime());
        } else {
            locationAge = "";
            locationAccuracy = "";
        }
        // Without network-state permission the loader gets error 0, the task is asked to cancel,
        // and the remaining fields keep their defaults.
        if (context.checkCallingOrSelfPermission(ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.error("string.permissions_missing_network_state)");
            notifyError(0);
            this.cancel(true);
            return;
        }
        config = AdConfig.getInstance();
        // Configuration orientation 2 is landscape, stored as "h"; any other value is stored as
        // "v".
        orientation = (context.getResources().getConfiguration().orientation == 2) ? "h" : "v";
        androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        manufacturer = DeviceInfo.manufacturer;
        model = DeviceInfo.model;
        brand = DeviceInfo.brand;

        adTrackingEnabled = config.initialized;
        // The operator name is cached in config.userAgent, so the telephony lookup runs only while
        // that field is null. A SecurityException caches an empty string, and later tasks do not
        // retry.
        if (config.userAgent == null) {
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
            try {
                config.userAgent = telephonyManager.getNetworkOperatorName();
            } catch (SecurityException ex) {
                config.userAgent = "";
            }
        }
        operatorName = config.userAgent;
        firstLaunch = config.firstLaunch;
        extraInfo = config.deviceId;

        if (videoMode) {
            minDurationSeconds = params.getMarginTop();
            maxDurationSeconds = params.getMarginLeft();
            if (maxDurationSeconds > 0 && minDurationSeconds <= 0) {
            }
        } else if (params != null) {
            minDurationSeconds = params.getMarginEnd();
            maxDurationSeconds = params.getMarginStart();
        }

        // A network operator code such as "46000" is split into its first three digits and the
        // rest; codes shorter than 5 characters leave both fields null.
        if (config.mobileCountryCode == null || config.mobileNetworkCode == null) {
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
            String operator = telephonyManager.getNetworkOperator();
            // On a CDMA phone with a ready SIM, the SIM operator is used instead of the network
            // operator.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    operator = telephonyManager.getSimOperator();
                }
            }
            if (operator != null && operator.length() >= 5) {
                config.mobileCountryCode = operator.substring(0, 3);
                config.mobileNetworkCode = operator.substring(3);
            }
        }
        // Once both codes are cached in AdConfig, later tasks skip the telephony query. An
        // operator code that is too short leaves them unset, so the query runs again next time.
        mobileCountryCode = config.mobileCountryCode;
        mobileNetworkCode = config.mobileNetworkCode;

        connectionType = NetworkUtils.getNetworkType(this.context);
        // An empty configured time zone falls back to "+0800".
        if (TextUtils.isEmpty(AdConfig.getInstance().timeZone)) {
            this.timeZone = "+0800";
        } else {
            this.timeZone = AdConfig.getInstance().timeZone;
        }

        if (params != null) {
            skipEnabledFlag = params.isSkipEnabled() ? "1" : "0";
            // Only a scale of 0 or below lets the request's autoplay choice through; a scale of
            // 1.5 gives "0" whatever isAutoPlay returns.
            sizeRatio = params.getScale();
            if (sizeRatio <= 0) {
                autoPlayFlag = params.isAutoPlay() ? "1" : "0";
            } else {
                autoPlayFlag = "0";
            }
            extraParams = params.getPairs();
        }

        this.mobileCountryCode = config.mobileCountryCode;
        this.mobileNetworkCode = config.mobileNetworkCode;
        this.language = config.language;

        // Tags are joined with commas, so ["a", "b"] becomes "a,b", and an empty tag list gives an
        // empty string.
        StringBuilder actionBuilder = new StringBuilder();
        for (String action : config.tags) {
            if (actionBuilder.length() > 0) {
                actionBuilder.append(",");
            }
            actionBuilder.append(action);
        }

        this.actionTypes = actionBuilder.toString();
        tablet = DeviceInfo.isTablet(context);

        try {
            // "9.1.2" gives 9, 1, 2; "10" gives 10 with the other two defaults; a non-numeric part
            // is caught and the remaining defaults kept.
            String[] vers = Build.VERSION.RELEASE.split("\\.");
            if (vers.length >= 3) {
                osMajorVersion = Integer.valueOf(vers[0]);
                osMinorVersion = Integer.valueOf(vers[1]);
                osMicroVersion = Integer.valueOf(vers[2]);
            } else if (vers.length >= 2) {
                osMajorVersion = Integer.valueOf(vers[0]);
                osMinorVersion = Integer.valueOf(vers[1]);
            } else {
                osMajorVersion = Integer.valueOf(vers[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a location in AdConfig for later tasks. Unless locationPrecision is -1, the given
     * object is first rounded in place to that many decimal places: with precision 2, latitude
     * 39.9087 becomes round(3990.87)/100 = 39.91. When location is disabled the cache is cleared,
     * whatever is passed.
     */
    public static void updateLocation(Location location) {
        AdConfig config = AdConfig.getInstance();
        if (AdConfig.getInstance().locationEnabled) {
            if (config.locationPrecision != -1 && location != null) {
                double scale = Math.pow(10D, config.locationPrecision);
                location.setLatitude(((double) Math.round(location.getLatitude() * scale)) / scale);
                location.setLongitude(((double) Math.round(location.getLongitude() * scale)) / scale);
            }
            config.lastLocation = location;
        } else {
            config.lastLocation = null;
        }
    }

    @Override
    protected AdResponse doInBackground2(Void... voids) {
        // Returning null here makes onPostExecute report error -1 without any network call.
        if (NetworkUtils.isNetworkAvailable(AppUtils.appContext) == false) {
            Logger.info("AdRequestTask NetWork not connect.");
            return null;
        }
        return requestAd();
    }

    /**
     * 从服务器获取响应
     */
    private AdResponse requestAd() {
        URL url = null;
        try {
            url = new URL(AdConfig.baseUrl);
        } catch (MalformedURLException ex) {
            Logger.info("String convert to URL exception");
            // Every failure path returns one of two shared static responses: the video one for
            // VIDEO_AD and INSTREAM_AD, and the plain one for every other type, including a null
            // adType.
            if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
                return AdLoader.videoErrorResponse;
            }
            return AdLoader.errorResponse;
        }

        HttpURLConnection con = null;
        int responseCode = -1;
        boolean success = false;

        try {
            con = (HttpURLConnection) url.openConnection();

            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            // Allows 60 s to connect and 30 s per read before an IOException ends the request.
            con.setConnectTimeout(60000);
            con.setReadTimeout(30000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");

            // The body is built before connect so its UTF-8 byte length can go into
            // Content-Length. Building it also sets detectedTime for the signature and stores
            // requestBody for the response.
            String content = buildRequestJson();
            Logger.info("PostContent " + content);

            con.setRequestProperty("Content-Length", String.valueOf(content.getBytes("UTF-8").length));
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            con.connect();

            OutputStream os = con.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os));
            bufferedWriter.write(content);
            bufferedWriter.flush();
            bufferedWriter.close();
            os.close();

            responseCode = con.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, takes the
            // error path.
            success = responseCode == HttpURLConnection.HTTP_OK;

            if (!success) {
                Logger.info("errorResponseCode = " + responseCode);
                // The error body is read only for logging; the caller gets the shared error
                // response either way.
                if (con.getErrorStream() != null) {
                    String responseMsg = StreamUtils.readString(con.getErrorStream(), "UTF-8");
                    Logger.info("errorResponseCode = " + responseMsg);
                }
                if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
                    return AdLoader.videoErrorResponse;
                }
                return AdLoader.errorResponse;
            }

            Map<String, List<String>> map = con.getHeaderFields();

            InputStream is = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuffer buffer = new StringBuffer();
            String line = null;
            // readLine drops line breaks, so a multi-line body is joined into a single line before
            // parsing.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            is.close();
            reader.close();
            String responseBody = buffer.toString();

            AdResponse response = null;
            if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
                // JsonAdResponse parses inside its constructor, so the request body, block key and
                // createTime below are set after the ads already exist.
                response = new NewReportProvider(responseBody, map);
            } else {
                response = new JsonAdResponse(responseBody, map);
            }
            response.setRequestBody(getRequestBody());
            response.setBlockKey(adBlockKey);
            response.createTime = System.currentTimeMillis();
            return response;
        } catch (IOException ex) {
            Logger.info("doPostRequest " + ex.toString());
            if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
                return AdLoader.videoErrorResponse;
            }
            return AdLoader.errorResponse;

        } catch (Exception ex) {
            Logger.info("doPostRequest " + ex.toString());
            if (adType == AdType.VIDEO_AD || adType == AdType.INSTREAM_AD) {
                return AdLoader.videoErrorResponse;
            }
            return AdLoader.errorResponse;
        } finally {
            // The connection is released on every path, including the early error returns.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Produces the request JSON and keeps the object in requestBody. It must run before buildSign,
     * which reads the detectedTime set here.
     */
    private String buildRequestJson() throws JSONException {
        JSONObject jsonReq = new JSONObject();

        jsonReq.put("sdk_version", "3.1.1");
        // is_test is sent as false only once the SDK is ready; before that the key is omitted.
        if (AdConfig.getInstance().sdkReady) {
            jsonReq.put("is_test", false);
        }
        if (!TextUtils.isEmpty(language))
            jsonReq.put("detected_language", language);
        // Whole seconds since the epoch, so 12345678 ms gives 12345; the same value is signed in
        // buildSign.
        detectedTime = System.currentTimeMillis() / 1000;
        jsonReq.put("detected_time", detectedTime);

        if (TextUtils.isEmpty(timeZone) == false)
            jsonReq.put("time_zone", timeZone);

        JSONObject geo = new JSONObject();
        jsonReq.put("geo", geo);
        // Both values are 0 when no location was read or when a rounding precision is set.
        geo.put("latitude", latitude);
        geo.put("longitude", longitude);

        JSONArray adslots = new JSONArray();
        JSONObject adslot = new JSONObject();
        // A single slot is sent, sized by the request's width and height; adType must be non-null
        // here.
        adslot.put("ad_block_key", adBlockKey);
        adslot.put("adslot_type", adType.getType());
        adslot.put("width", screenWidth);
        adslot.put("height", screenHeight);

        adslots.put(adslot);
        jsonReq.put("adslot", adslots);

        JSONObject mobile = new JSONObject();
        if (!TextUtils.isEmpty(androidId)) {
            mobile.put("android_id", androidId);
        }
        // device_type is 2 for a tablet and 1 otherwise.
        mobile.put("device_type", tablet ? 2 : 1);
        mobile.put("platform", 2);

        JSONObject osVersion = new JSONObject();
        osVersion.put("os_version_major", osMajorVersion);
        osVersion.put("os_version_minor", osMinorVersion);
        osVersion.put("os_version_micro", osMicroVersion);
        mobile.put("os_version", osVersion);

        mobile.put("brand", brand);
        mobile.put("model", model);
        // The mobile block reports the physical screen from DeviceInfo, unlike the slot size
        // above.
        mobile.put("screen_width", DeviceInfo.screenWidth);
        mobile.put("screen_height", DeviceInfo.screenHeight);

        // The MCC and MNC are joined and parsed, so "460" and "00" give 46000. If either is empty,
        // or the result is not an int, 0 is sent.
        int carrierId = 0;
        if (TextUtils.isEmpty(mobileCountryCode) == false && TextUtils.isEmpty(mobileNetworkCode) == false) {
            String operatorCode = mobileCountryCode + mobileNetworkCode;
            try {
                carrierId = Integer.parseInt(operatorCode);
            } catch (Exception ex) {
                Logger.info("parseInt " + ex.toString());
            }
        }
        mobile.put("carrier_id", carrierId);
        mobile.put("wireless_network_type", connectionType);
        mobile.put("for_advertising_id", DeviceInfo.imei);

        JSONObject mobileApp = new JSONObject();
        mobileApp.put("app_bundle_id", AdConfig.getInstance().packageName);
        mobileApp.put("first_launch", firstLaunch);
        mobileApp.put("sign", buildSign());

        if (TextUtils.isEmpty(AdConfig.getInstance().subChannel)) {
            Logger.info("app_id is null !");
        }
        // An empty subChannel is only logged; Integer.valueOf then throws NumberFormatException,
        // which aborts the request through requestAd's catch.
        mobileApp.put("app_id", Integer.valueOf(AdConfig.getInstance().subChannel));
        mobile.put("mobile_app", mobileApp);
        jsonReq.put("mobile", mobile);

        // Saved only when the whole body was built, so a failure above leaves it unchanged.
        requestBody = jsonReq;
        return jsonReq.toString();
    }

    public JSONObject getRequestBody() {
        return requestBody;
    }

    /**
     * Signs channelId, appSecret and detectedTime joined with no separator; detectedTime is still
     * 0 unless buildRequestJson has already run.
     */
    private String buildSign() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(AdConfig.getInstance().channelId).append(AdConfig.getInstance().appSecret).append(detectedTime);
        return SignUtils.sign(buffer.toString());
    }

    /**
     * 完成回调，与Listener 的回调相对应
     */
    @Override
    protected void onPostExecute(AdResponse response) {
        // A null result comes only from doInBackground2 when no network is available, and it
        // becomes error -1.
        if (response == null) {
            Logger.info("check for invalid responses");
            notifyError(-1);
            return;
        }

        // Flagged responses, such as the shared JsonAdResponse error instance, become error 1 and
        // never reach onResponse.
        if (response.isHttpError()) {
            Logger.info("result.isHttpError()");
            notifyError(1);
            return;
        }
        if (loader != null) {
            loader.onResponse(response);
        }
    }

    /**
     * Errors are dropped when there is no loader, and loader.onError in turn drops them when there
     * is no listener.
     */
    private void notifyError(int error) {
        if (loader != null) {
            loader.onError(error);
        }
    }
}
