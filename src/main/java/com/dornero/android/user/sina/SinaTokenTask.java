package com.dornero.android.user.sina;

import android.util.Log;

import com.s1.lib.internal.ResponseParser;
import com.s1.lib.internal.ServerError;

import org.json.JSONObject;

/**
 * Fetches a Sina token pair from the feed server and reports it to listener. run() blocks on the
 * HTTP call, with a 10 s timeout.
 */
final class SinaTokenTask implements java.lang.Runnable {
    final String callbackPath;
    final SinaPlugin.TokenCallback listener;
    final SinaPlugin plugin;

    SinaTokenTask(SinaPlugin sinaplugin, String s, SinaPlugin.TokenCallback callback) {
        super();
        this.plugin = sinaplugin;
        this.callbackPath = s;
        this.listener = callback;
    }

    @Override
    public void run() {
        com.s1.lib.internal.HttpManager.RequestBuilder request = new com.s1.lib.internal.HttpManager.RequestBuilder();
        request.setMethod("GET");
        // callbackPath is appended as is after "sina_sns_callback", so it must carry its own
        // separator or query string.
        String s = new StringBuilder().append(com.s1.lib.config.ServerConfig.feedUrl).append("sina_sns_callback").append(this.callbackPath).toString();
        request.setUrl(s);
        request.setTimeout(10000L);
        // The signature covers the same method and URL, so both must match the request.
        request.addHeader("Authorization", com.s1.lib.internal.RequestManager.getAuthorization("GET", s));
        com.s1.lib.request.RequestResult response = request.build()
                .execute(com.s1.lib.internal.HttpManager.getHttpClient());
        // The loading bar is closed before parsing, so it closes on both success and failure.
        this.plugin.closeLoadingBar();
        Object obj = new ResponseParser(response).parse(null);
        if (!(obj instanceof com.s1.lib.internal.ServerError)) {
            try {
                // Non-JSON text, a missing "result" object or missing token fields land in the
                // catch and report false.
                org.json.JSONObject jSONObject = new JSONObject(obj.toString()).getJSONObject("result");
                String tokenKey = jSONObject.getString("token_key");
                String tokenSecret = jSONObject.getString("token_secret");
                if (this.listener != null) {
                    listener.onTokenResult(true, tokenKey, tokenSecret);
                }
            } catch (java.lang.Exception e) {
                if (this.listener != null) {
                    listener.onTokenResult(false, null, null);
                }
                if (com.s1.lib.config.ServerConfig.verbose) {
                    Log.e("UserPlugin_SINA", "parse response json happen exception.", e);
                }
            }
        } else {
            // A server error only shows a toast; listener is not called on this path.
            ServerError ServerError = (ServerError) obj;
            plugin.makeToast(new StringBuilder().append(plugin.resourceLoader.getString("chat_login_fail")).append("， ").append(ServerError.toString()).toString());
        }

    }
}
