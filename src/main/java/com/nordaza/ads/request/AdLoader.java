/*
 * Configures an ad request through Builder and runs it. load creates a new AdRequestTask, which
 * reads the stored AdRequest through getAdRequest and reports back through onResponse or onError.
 * Both callbacks forward to the AdListener and are dropped when none was set.
 */
package com.nordaza.ads.request;

import android.content.Context;

public class AdLoader {
    private int adBlockKey;
    private Context context;

    private AdRequest params = null;
    private AdResponse response = null;
    private AdListener listener = null;

    /**
     * Shared by all requests as failure results. errorResponse is built with its HTTP error flag
     * set, so the task reports it as error 1.
     */
    public static final AdResponse errorResponse = new JsonAdResponse(true);
    public static final AdResponse videoErrorResponse = new NewReportProvider(true);

    private AdLoader(Builder builder) {
        listener = builder.listener;
        params = builder.params;
        adBlockKey = builder.adBlockKey;
        context = builder.context;
    }

    public void onResponse(AdResponse response) {
        if (listener != null) {
            listener.onReceiveResponse(response);
        }
    }

    public void onError(int error) {
        if (listener != null) {
            listener.onRequestFailed(this, error);
        }
    }

    /**
     * Each call starts a fresh task, so calling load twice sends two requests and the listener may
     * be called twice.
     */
    public void load() {
        AdRequestTask task = new AdRequestTask(context, adBlockKey, this);
        task.execute();
    }

    public static class Builder {
        private int adBlockKey;
        private AdRequest params = null;
        private AdListener listener = null;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdBlockKey(int adBlockKey) {
            this.adBlockKey = adBlockKey;
            return this;
        }

        public Builder setRequest(AdRequest params) {
            this.params = params;
            return this;
        }

        public Builder setListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No field is checked here; a request built without params later fails in the task when
         * the request body is built, and the listener gets error 1.
         */
        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    public AdRequest getAdRequest() {
        return params;
    }
}
