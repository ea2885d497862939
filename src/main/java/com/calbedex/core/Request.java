package com.calbedex.core;

import com.s1.lib.internal.HttpManager;
import com.s1.lib.internal.ServerError;
import com.s1.lib.internal.ResponseParser;

import java.util.HashMap;

/**
 * One report to the tracking server. The server answers {"result": {"code": n}}; code 0 is taken.
 */
public final class Request {

    public interface Callback {
        void onComplete(boolean success, Result result);
    }

    public static final class Result {
        public int code;
    }

    private final String url;

    private final HashMap<String, ?> params;

    public Request(String url, HashMap<String, ?> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * Sends on the caller's thread; success is an answer with a code, and result is null without
     * one.
     */
    public void send(Callback callback) {
        HttpManager.RequestBuilder builder = new HttpManager.RequestBuilder();
        builder.setMethod("POST");
        builder.setUrl(url);
        builder.setParams(params);
        Object response = new ResponseParser(builder.build().execute(HttpManager.getHttpClient())).parse(Result.class);
        if (callback != null) {
            boolean success = !(response instanceof ServerError);
            callback.onComplete(success, success ? (Result) response : null);
        }
    }
}
