package com.nordaza.ads.bidding;

import android.content.Context;

/**
 * Builds one ad request from the builder's fields and hands it to an AdRequestTask; callbacks go
 * to the listener, and with no listener they are dropped.
 */
public class AdRequest {
    private int adBlockKey;
    private Context context;

    private AdLoadParams params = null;
    private AdResponse response = null;
    private AdRequestListener listener = null;

    /**
     * Shared placeholders flagged as HTTP errors, returned by the task whenever the request or its
     * reply fails.
     */
    public static final AdResponse emptyResponse = new JsonAdResponse(true);
    public static final AdResponse emptyVideoResponse = new VideoAdResponse(true);

    private AdRequest(Builder builder) {
        listener = builder.listener;
        params = builder.params;
        adBlockKey = builder.adBlockKey;
        context = builder.context;
    }

    public void notifyResponse(AdResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void notifyError(int error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    /**
     * Each call starts a new background task, so calling twice sends two requests.
     */
    public void execute() {
        AdRequestTask task = new AdRequestTask(context, adBlockKey, this);
        task.execute();
    }

    public static class Builder {
        private int adBlockKey;
        private AdLoadParams params = null;
        private AdRequestListener listener = null;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdBlockKey(int adBlockKey) {
            this.adBlockKey = adBlockKey;
            return this;
        }

        public Builder setParams(AdLoadParams params) {
            this.params = params;
            return this;
        }

        public Builder setListener(AdRequestListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No field is checked here; a request built without params later fails in the task when
         * device info is read.
         */
        public AdRequest build() {
            return new AdRequest(this);
        }
    }

    public AdLoadParams getParams() {
        return params;
    }
}
