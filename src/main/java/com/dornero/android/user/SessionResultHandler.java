/*
 * Wraps the caller's handler. A result that is not OK is passed straight on, while an OK result
 * goes to UserPlugin.startSession, which later calls the caller.
 */
package com.dornero.android.user;

import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

import java.util.Map;

/**
 * A provider's sign-in result: OK starts the session; any other result goes to the caller as it
 * is.
 */
final class SessionResultHandler implements PluginResultHandler {

    final UserPlugin plugin;
    final PluginResultHandler handler;

    SessionResultHandler(UserPlugin plugin, PluginResultHandler handler) {
        this.plugin = plugin;
        this.handler = handler;
    }

    @Override
    public final void onHandlePluginResult(final PluginResult result) {
        if (result.getStatus() != PluginResult.Status.OK) {
            handler.onHandlePluginResult(result);
            return;
        }
        // startSession makes a blocking server request, so it runs on the pool's executor. The
        // caller's handler is then called from that worker thread.
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The OK result's data must be a map holding token_key and token_secret.
                plugin.startSession((Map<?, ?>) result.getData(), result, handler);
            }
        });
    }
}
