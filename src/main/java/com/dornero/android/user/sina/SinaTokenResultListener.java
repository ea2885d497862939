/*
 * Converts the outcome of the Sina server token exchange into a plugin result posted through the
 * plugin. Success carries token_key and token_secret, and failure carries only the plugin's
 * extraInfo.
 */
package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

final class SinaTokenResultListener implements SinaPlugin.TokenCallback {
    final SinaPlugin plugin;

    SinaTokenResultListener(SinaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onTokenResult(boolean successful, String token_key, String token_secret) {
        PluginResult result;
        if (successful) {
            Map<String, String> tokens = new HashMap<String, String>();
            tokens.put("token_key", token_key);
            tokens.put("token_secret", token_secret);
            // Unlike the other Sina results built in these listeners, this OK map holds no
            // extra_info entry.
            result = new PluginResult(PluginResult.Status.OK, tokens);
            plugin.post(new SinaTokenSuccessTask(this, result));
        } else {
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("extra_info", plugin.extraInfo);
            result = new PluginResult(PluginResult.Status.ERROR, extras);
            plugin.post(new SinaTokenErrorTask(this, result));
        }
    }
}
