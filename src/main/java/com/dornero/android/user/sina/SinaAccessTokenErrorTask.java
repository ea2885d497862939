package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

/**
 * The auth page gave no token: the caller gets ERROR.
 */
final class SinaAccessTokenErrorTask implements Runnable {

    final SinaAccessTokenListener listener;
    final PluginResult result;

    SinaAccessTokenErrorTask(SinaAccessTokenListener listener, PluginResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.parent.plugin.finish(result);
    }
}
