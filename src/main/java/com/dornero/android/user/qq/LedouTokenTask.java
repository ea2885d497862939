package com.dornero.android.user.qq;

import android.app.Dialog;

import com.s1.lib.plugin.PluginResult;

/**
 * The sign-in ended with the server's token pair: the dialogs close and the caller gets it.
 */
final class LedouTokenTask implements Runnable {

    final QQPlugin plugin;
    final PluginResult result;

    LedouTokenTask(QQPlugin plugin, PluginResult result) {
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void run() {
        finish(plugin, result);
    }

    static void finish(QQPlugin plugin, PluginResult result) {
        for (Dialog dialog : plugin.dialogs) {
            dialog.dismiss();
        }
        plugin.dialogs.clear();
        plugin.closeLoadingBar();
        if (plugin.pluginHandler != null) {
            plugin.pluginHandler.onHandlePluginResult(result);
        }
    }
}
