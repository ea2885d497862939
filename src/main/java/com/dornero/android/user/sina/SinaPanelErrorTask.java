package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

/**
 * The panel's address was not got: the caller gets ERROR.
 */
final class SinaPanelErrorTask implements Runnable {

    final SinaPanelListener listener;
    final PluginResult result;

    SinaPanelErrorTask(SinaPanelListener listener, PluginResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.plugin.finish(result);
    }
}
