/*
 * Sends ad tracking URLs as HTTP GET requests on a background task. Each report method asks the
 * AdResponse for one URL list, filled with the action id, sessionIndex, the current epoch seconds,
 * a vendor id and the process and play durations. It stores that list in pendingUrls and calls
 * execute, and some methods then start a second ReportTask for a third-party list. doInBackground2
 * tries every URL up to three times and keeps network failures in FailedReportStore, which
 * reportLastReport later resends. sessionIndex and the timing fields are static, so all tasks
 * share them.
 */
package com.nordaza.ads.bidding;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.AdConfig;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.SimpleBackgroundTask;
import com.nordaza.ads.commonlib.util.StreamUtils;
import com.nordaza.ads.request.AdResponse;
import com.nordaza.ads.request.FailedReportStore;
import com.nordaza.ads.request.NewReportProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReportTask extends SimpleBackgroundTask<Void, Integer, Void> {

    private AdResponse response = null;

    /**
     * Static, so every task fills its URLs with the same session value.
     */
    public static int sessionIndex = 0;

    public ReportTask(AdResponse response){
        this.response = response;
    }

    /**
     * Action ids are passed to the response as text; for example, TYPE_CLICK becomes the action
     * string "6".
     */
    public final int TYPE_DOWNLOAD = 1;
    public final int TYPE_INSTALL = 2;
    public final int TYPE_START = 3;
    public final int TYPE_THIRD_VIDEO_IMPRESSION = 4;
    public final int TYPE_THIRD_IMPRESSION = 5;
    public final int TYPE_CLICK = 6;
    public final int TYPE_SKIP = 7;
    public final int TYPE_VIDEO_COMPLETE = 8;
    public final int TYPE_OTHER = 9;

    /**
     * Set by one report method just before execute and read by doInBackground2; a null list sends
     * nothing.
     */
    private List<String> pendingUrls = null;
    /**
     * Set only by reportLastReport; it makes each successful send remove its URL from
     * FailedReportStore.
     */
    private boolean isResend = false;


    public void reportDownload(){
        pendingUrls = getActionUrls(TYPE_DOWNLOAD);
        Logger.info("reportDownload :" + pendingUrls);
        execute(new Void[0]);
    }

    public void reportInstall(){
        pendingUrls = getActionUrls(TYPE_INSTALL);
        Logger.info("reportInstall :" + pendingUrls);
        execute(new Void[0]);
    }

    public void reportDownloadAndClick(){
        // One list covers two actions: the action string "1,6" is passed whole rather than split
        // into two lookups.
        pendingUrls = getActionUrls("1,6");
        Logger.info("reportDownloadAndClick :" + pendingUrls);
        execute(new Void[0]);
    }

    public void reportStart(){
        pendingUrls = getActionUrls(TYPE_START);
        Logger.info("reportStart :" + pendingUrls);
        execute(new Void[0]);
    }

    public void reportClick(String prefix){
        // The action string is the click id followed by prefix, so "" gives "6" and "a" gives
        // "6a". A second task then sends the image click URLs, because this task's pendingUrls is
        // already in use.
        pendingUrls = getPrefixedActionUrls(TYPE_CLICK, prefix);
        Logger.info("reportClick :" + pendingUrls);
        execute(new Void[0]);
        ReportTask task = new ReportTask(response);
        task.reportActionClick();
    }

    public void reportEmptyClick(){
        reportClick("");
    }

    public void reportVideoComplete(){
        pendingUrls = getActionUrls(TYPE_VIDEO_COMPLETE);
        execute(new Void[0]);
    }

    public void reportSkip(){
        pendingUrls = getActionUrls(TYPE_SKIP);
        execute(new Void[0]);
    }

    public void reportImpression(){
        // Sends the action-5 URLs here, and the image exposure URLs from a second task.
        pendingUrls = getActionUrls(TYPE_THIRD_IMPRESSION);
        execute(new Void[0]);
        ReportTask task = new ReportTask(response);
        task.reportThirdImpression();
    }

    //上报监测地址
    public void reportThirdImpression(){
        pendingUrls = getImageExposureUrls(TYPE_THIRD_IMPRESSION);
        execute(new Void[0]);
        Logger.info(" reportThirdImpression " + pendingUrls);
    }

    //上报监测地址
    public void reportActionClick(){
        pendingUrls = getImageClickUrls(TYPE_CLICK);
        execute(new Void[0]);
    }

    //只上报点击的action链接,不上报第三方监测点击
    public void reportClickOnly(){
        pendingUrls = getActionUrls(TYPE_CLICK);
        Logger.info("reportClick: " + pendingUrls);
        execute(new Void[0]);
    }

    //点击大图看详情
    public void reportScalePictureInDetail(String url){
        // Sends exactly the given URL, with no macro filling.
        List<String> actions = new ArrayList<String>();
        actions.add(url);
        pendingUrls = actions;
        Logger.info("reportScalePictureInDetail :" + pendingUrls);
        execute(new Void[0]);
    }


    //上报关闭视频
    public void reportCloseVideo(){
        pendingUrls = getActionUrls(101);
        execute(new Void[0]);

        Logger.info("reportCloseVideo :");
    }

    //上报点击窗口变窗口的行为
    public void reportWindowToFull(){
        pendingUrls = getActionUrls("102");
        execute(new Void[0]);
        Logger.info("reportWindowToFull!");
    }

    public void reportSkipAndImage(){
        // "7,5" asks for skip and third-party impression action URLs in one list; the image
        // exposure URLs follow from a separate task.
        pendingUrls = getActionUrls("7,5");
        execute(new Void[0]);
        ReportTask task = new ReportTask(response);
        task.reportThirdImpression();
        Logger.info("reportSkipAndImage!");
    }

    public void reportVideoAndImage(){
        // Three batches in all: the combined "4,5" action list, then video exposure and image
        // exposure URLs from two further tasks.
        pendingUrls = getActionUrls("4,5");
        execute(new Void[0]);
        ReportTask task = new ReportTask(response);
        task.reportThirdVideoImpression();
        task = new ReportTask(response);
        task.reportThirdImpression();
        Logger.info("reportVideoAndImage!");
    }

    public void reportThirdVideoImpression(){
        // Only NewReportProvider has video exposure URLs; any other response gives null and nothing is
        // sent.
        pendingUrls = getVideoExposureUrls(TYPE_THIRD_VIDEO_IMPRESSION);
        Logger.info("reportThirdVideoImpression:" + pendingUrls);
        execute(new Void[0]);
    }

    /**
     * 获取点击Click链接
     */
    public List<String> getClickUrls(int action){
        // NewReportProvider receives the vendor id; any other response is cast to JsonAdResponse
        // and gets an empty string in that slot, and its landing URLs are returned. The result is
        // null when there is no response.
        List<String> result = null;

        if(response != null){
            if(response instanceof NewReportProvider) {
                result =  ((NewReportProvider)response).getClickUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", getVendorId() + "", getProcessTime() + "", getPlayTime() + "");
            }else{
                result =  ((JsonAdResponse)response).getLandingUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", "", getProcessTime() + "", getPlayTime() + "");
            }

        }
        return result;
    }

    private int getVendorId() {
        // The vendor id value is AppUtils.mode.
        return AppUtils.mode;
    }

    public void reportLastReport(){
        Logger.info("reportLastReport!");
        isResend = true;
        Set<String> records = FailedReportStore.getInstance().getFailedReports();
        // The URLs are copied into a new list, so the send loop does not walk the live set while
        // successful resends remove entries from it.
        pendingUrls = new ArrayList<>();
        for(String record : records){
            pendingUrls.add(record);
        }

        execute(new Void[0]);
    }

    /**
     * Turns the action id into text and asks the response for its action URLs, with the same
     * argument order as every other lookup here.
     */
    private List<String> getActionUrls(int action){
        List<String> urls = null;

        if(response != null){
            if(response instanceof NewReportProvider) {
                urls = ((NewReportProvider)response).getActionUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", getVendorId() + "",getProcessTime() + "", getPlayTime() + "");
            }else{
                urls = ((JsonAdResponse)response).getActionUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", "",getProcessTime() + "", getPlayTime() + "");
            }
        }

        return urls;
    }

    private List<String> getActionUrls(String action){
        List<String> urls = null;

        if(response != null){
            if(response instanceof NewReportProvider) {
                urls = ((NewReportProvider)response).getActionUrls(action,
                        sessionIndex + "", getCurrentSeconds() + "", getVendorId() + "",getProcessTime() + "", getPlayTime() + "");
            }else{
                urls = ((JsonAdResponse)response).getActionUrls(action,
                        sessionIndex + "", getCurrentSeconds() + "", "",getProcessTime() + "", getPlayTime() + "");

            }

        }

        return urls;
    }

    /**
     * Same lookup as getActionUrls, but with prefix appended to the action id before it is sent.
     */
    private List<String> getPrefixedActionUrls(int action, String prefix){
        List<String> urls = null;

        if(response != null){
            if(response instanceof NewReportProvider) {
                urls = ((NewReportProvider)response).getActionUrls(action + prefix,
                        sessionIndex + "", getCurrentSeconds() + "", getVendorId() + "",getProcessTime() + "", getPlayTime() + "");
            }else{
                urls = ((JsonAdResponse)response).getActionUrls(action + prefix,
                        sessionIndex + "", getCurrentSeconds() + "", "",getProcessTime() + "", getPlayTime() + "");
            }
        }

        return urls;
    }

    private List<String> getImageExposureUrls(int action){
        List<String> urls = null;

        if(response != null){
            if(response instanceof NewReportProvider) {
                urls = ((NewReportProvider)response).getImageExposureUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", getVendorId() + "", getProcessTime() + "", getPlayTime() + "");
            }else{
                urls = ((JsonAdResponse)response).getExposureUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", "", getProcessTime() + "", getPlayTime() + "");
            }
        }

        return urls;
    }

    private List<String> getVideoExposureUrls(int action){
        List<String> urls = null;

        if(response != null){
            if(response instanceof NewReportProvider) {
                urls = ((NewReportProvider)response).getVideoExposureUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", getVendorId() + "", getProcessTime() + "", getPlayTime() + "");
            }
        }

        return urls;
    }

    private List<String> getImageClickUrls(int action){
        List<String> result = null;

        if(response != null){
            if(response instanceof NewReportProvider) {
                result =  ((NewReportProvider)response).getImageClickUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", getVendorId() + "", getProcessTime() + "", getPlayTime() + "");
            }else{
                result =  ((JsonAdResponse)response).getClickUrls(action + "",
                        sessionIndex + "", getCurrentSeconds() + "", "", getProcessTime() + "", getPlayTime() + "");
            }

        }
        return result;
    }



    /**
     * Result of one send: RESULT_SUCCESS for a 2xx reply, RESULT_SERVER_ERROR for any other
     * status, and RESULT_RETRY for an unparsable URL or an I/O error.
     */
    private final int RESULT_SUCCESS = 200;
    private final int RESULT_RETRY = 100;
    private final int RESULT_SERVER_ERROR = 400;


    private int sendReport(String url){

        URL httpUrl = null;

        Logger.info("report url " + url + (isResend ? "(上次发送失败本次重发)" : ""));

        try {
            // An unparsable URL returns RESULT_RETRY, so it is stored and resent later like a
            // network failure.
            httpUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.error("String convert to URL exception");
            return RESULT_RETRY;
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection)httpUrl.openConnection();

            con.setConnectTimeout(60 * 1000);
            // This second call overrides the first, so the effective connect timeout is 30
            // seconds.
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setDoInput(true);
            // The device id is sent in the User-Agent header.
            con.setRequestProperty("User-Agent", AdConfig.getInstance().deviceId);
            // getResponseCode performs the request; a timeout or connection error goes to the
            // IOException branch and returns RESULT_RETRY.
            int errorResponseCode = con.getResponseCode();
            // Any status outside 2xx, redirects included after following them, counts as a server
            // error and is not cached.
            if(errorResponseCode / 100 != 2){
                Logger.info("errorResponseCode = " + con.getResponseCode());
                if(con.getErrorStream() != null){
                    String errorBody = StreamUtils.readString(con.getErrorStream(), "UTF-8");
                    Logger.info("errorResponseCode = " + errorBody);
                }
                return RESULT_SERVER_ERROR;

            }else{
                Logger.info("report success!");
            }

            return RESULT_SUCCESS;

        } catch (MalformedURLException e) {
            Logger.info("String convert to URL exception");
            return RESULT_RETRY;
        } catch (IOException e) {
            Logger.info("doGetRequest " + e.toString());
            return RESULT_RETRY;
        }finally {
            if(con != null){
                con.disconnect();
            }
        }


    }

    public static long playStartTime = 0;
    public static long playEndTime = 0;

    /**
     * The result is clamped at zero when the end is before the start, and the cast truncates to
     * int. Example: start 5000 and end 12000 give 7000; start 5000 and end 0 give 0.
     */
    private int getPlayTime(){
        long time = playEndTime - playStartTime;
        if(time < 0){
            time = 0;
        }

        return (int)(time);
    }


    /**
     * Whole seconds since the epoch, truncated.
     */
    private long getCurrentSeconds(){
        return System.currentTimeMillis() / 1000;
    }


    public static long processStartTime = 0;
    public static long processEndTime = 0;

    private int getProcessTime(){
        long time = processEndTime - processStartTime;
        if(time < 0){
            time = 0;
        }

        return (int)(time);
    }


    @Override
    protected Void doInBackground2(Void... params) {
        if(pendingUrls != null){
            for(String url : pendingUrls){
                if(TextUtils.isEmpty(url)){
                    continue;
                }
                int code = RESULT_RETRY;
                // Up to three attempts per URL. Only success ends the loop early, so a server
                // error is retried too, and the code kept is that of the last attempt.
                for(int i = 0; i < 3; i++){
                    code = sendReport(url);
                    if(code == RESULT_SUCCESS){
                        break;
                    }

                }

                // A final RESULT_RETRY is stored for a later resend, and a server error is
                // dropped. During a resend a stored URL is removed only after success, so a server
                // error leaves it in the store.
                if(code == RESULT_RETRY){
                    FailedReportStore.getInstance().addFailedReport(url);
                    Logger.info("发送失败保存本条发送数据" + url);
                }else if(code == RESULT_SERVER_ERROR){
                    Logger.error("发送失败，因为是服务器错误，所以不保存");
                }

                if(isResend && code == RESULT_SUCCESS){
                    FailedReportStore.getInstance().removeFailedReport(url);
                    Logger.info("report last record success");
                }

            }
        }

        return null;
    }
}
