/*
 * Exchanges a Sina callback path for the app server's token pair. It sends a signed GET to the
 * feed server's sina_sns_callback endpoint, closes the plugin's loading bar and parses the reply.
 * Parsed tokens are passed to the TokenCallback with true, and a JSON failure reports false. A
 * server error only shows a toast and does not call the callback.
 */
package com.dornero.android.user.sina;

import android.util.Log;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.HttpManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ResponseParser;
import com.s1.lib.internal.ServerError;
import com.s1.lib.request.RequestResult;

import org.json.JSONObject;

final class SinaTokenTask implements Runnable {
    final String callbackPath;
    final SinaPlugin.TokenCallback listener;
    final SinaPlugin plugin;

    SinaTokenTask(SinaPlugin plugin, String callbackPath, SinaPlugin.TokenCallback callback) {
        this.plugin = plugin;
        this.callbackPath = callbackPath;
        this.listener = callback;
    }

    @Override
    public void run() {
        HttpManager.RequestBuilder request = new HttpManager.RequestBuilder();
        request.setMethod("GET");
        // callbackPath is appended with no separator, so it must start with whatever delimiter the
        // endpoint expects.
        String url = ServerConfig.feedUrl + "sina_sns_callback" + this.callbackPath;
        request.setUrl(url);
        request.setTimeout(10000L);
        // The signature is computed from the same method and final URL that are sent.
        request.addHeader("Authorization", RequestManager.getAuthorization("GET", url));
        RequestResult response = request.build()
                .execute(HttpManager.getHttpClient());
        // The loading bar is closed before parsing, so it goes away on every outcome.
        this.plugin.closeLoadingBar();
        Object obj = new ResponseParser(response).parse(null);
        if (!(obj instanceof ServerError)) {
            try {
                // A non-JSON body or a missing result, token_key or token_secret field throws and
                // is reported as failure in the catch.
                JSONObject result = new JSONObject(obj.toString()).getJSONObject("result");
                String tokenKey = result.getString("token_key");
                String tokenSecret = result.getString("token_secret");
                if (this.listener != null) {
                    listener.onTokenResult(true, tokenKey, tokenSecret);
                }
            } catch (Exception e) {
                if (this.listener != null) {
                    listener.onTokenResult(false, null, null);
                }
                if (ServerConfig.verbose) {
                    Log.e("UserPlugin_SINA", "parse response json happen exception.", e);
                }
            }
        } else {
            // The listener is not called on this path, so callers waiting on it get no result.
            ServerError error = (ServerError) obj;
            plugin.makeToast(plugin.resourceLoader.getString("chat_login_fail") + "， " + error.toString());
        }

    }
}
