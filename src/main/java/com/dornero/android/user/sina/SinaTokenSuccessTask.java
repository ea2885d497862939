package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

/**
 * The SDK server traded the access token for its token pair: the caller gets it.
 */
final class SinaTokenSuccessTask implements Runnable {

    final SinaTokenResultListener listener;
    final PluginResult result;

    SinaTokenSuccessTask(SinaTokenResultListener listener, PluginResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.plugin.finish(result);
    }
}
