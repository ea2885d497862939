package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

/**
 * The SDK server's answer had no token pair: the caller gets ERROR.
 */
final class SinaTokenErrorTask implements Runnable {

    final SinaTokenResultListener listener;
    final PluginResult result;

    SinaTokenErrorTask(SinaTokenResultListener listener, PluginResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.plugin.finish(result);
    }
}
