/*
 * Adapts the app server's open-id login request to a PluginResultHandler. An error becomes an
 * ERROR result with the error's text, and success becomes an OK result holding token_key and
 * token_secret. With a null handler, both outcomes are dropped.
 */
package com.dornero.android.user.tencent;

import com.s1.lib.internal.ApiRequest;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

import java.util.HashMap;
import java.util.Map;

final class QQTokenCallback implements ApiRequest.Callback {
	final TencentUserPlugin plugin;
    final PluginResultHandler handler;
    
    QQTokenCallback(TencentUserPlugin tencentUserPlugin, PluginResultHandler resultHandler) {
        this.plugin = tencentUserPlugin;
        handler = resultHandler;
    }
    
    @Override
    public void onError(ServerError error) {
        if (handler != null)
            handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, error.toString()));
    }
    
    @Override
    public void onSuccess(String token_key, String token_secret) {
        if (this.handler != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("token_key", token_key);
            map.put("token_secret", token_secret);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, map);
            handler.onHandlePluginResult(pluginResult);
        }
    }
}
