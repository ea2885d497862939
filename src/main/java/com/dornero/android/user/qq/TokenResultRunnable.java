package com.dornero.android.user.qq;

import com.s1.lib.plugin.PluginResult;

/**
 * Hands a result to the caller on the main thread.
 */
final class TokenResultRunnable implements Runnable {

    final QQPlugin plugin;
    final PluginResult result;

    TokenResultRunnable(QQPlugin plugin, PluginResult result) {
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void run() {
        if (plugin.pluginHandler != null) {
            plugin.pluginHandler.onHandlePluginResult(result);
        }
    }
}
