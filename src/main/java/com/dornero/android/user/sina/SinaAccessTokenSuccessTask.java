package com.dornero.android.user.sina;

import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginResult;

import java.util.Map;

/**
 * The auth page gave an access token: a sign-in trades it with the SDK server for a token pair,
 * a request for the token gets it as it is.
 */
final class SinaAccessTokenSuccessTask implements Runnable {

    final SinaAccessTokenListener listener;
    final PluginResult result;

    SinaAccessTokenSuccessTask(SinaAccessTokenListener listener, PluginResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        SinaPlugin plugin = listener.parent.plugin;
        if (!plugin.tradeToken) {
            plugin.finish(result);
            return;
        }
        plugin.authDialog.dismiss();
        plugin.authDialog = null;
        plugin.showLoadingBar();
        ConfigManager config = ConfigManager.getInstance();
        String callbackPath = "?access_token=" + ((Map<?, ?>) result.getData()).get("access_token") + "&channel_id="
                + config.getChannelId() + "&udid=" + config.getUuid();
        ThreadPool.getExecutor().execute(new SinaTokenTask(plugin, callbackPath, new SinaTokenResultListener(plugin)));
    }
}
