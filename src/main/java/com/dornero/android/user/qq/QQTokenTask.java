package com.dornero.android.user.qq;

import com.s1.lib.plugin.PluginResult;

/**
 * The web sign-in gave QQ's access token and open id: the dialogs close and the caller gets them.
 */
final class QQTokenTask implements Runnable {

    final QQPlugin plugin;
    final PluginResult result;

    QQTokenTask(QQPlugin plugin, PluginResult result) {
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public final void run() {
        LedouTokenTask.finish(plugin, result);
    }
}
