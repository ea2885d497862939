package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the token callback to a plugin result. Success carries token_key and token_secret but no
 * extra_info.
 */
final class SinaTokenResultListener implements SinaPlugin.TokenCallback {
    final SinaPlugin plugin;

    SinaTokenResultListener(SinaPlugin sinaplugin) {
        super();
        this.plugin = sinaplugin;
    }

    @Override
    public void onTokenResult(boolean successful, String token_key, String token_secret) {
        PluginResult lait;
        if (successful) {
            Map map0 = new HashMap();
            map0.put("token_key", token_key);
            map0.put("token_secret", token_secret);
            lait = new PluginResult(PluginResult.Status.OK, map0);
            plugin.post(new SinaTokenSuccessTask(this, lait));
        } else {
            // The failure result carries only extra_info.
            Map map1 = new HashMap();
            map1.put("extra_info", plugin.extraInfo);
            lait = new PluginResult(PluginResult.Status.ERROR, map1);
            plugin.post(new SinaTokenErrorTask(this, lait));
        }
    }
}
