package com.dornero.android.payment.frame;

import com.s1.lib.plugin.PluginResultHandler;

import java.util.HashMap;

/**
 * The purchases in progress: each transaction id with the callback that waits for its result.
 */
final class TransactionQueue {

    private final HashMap<Integer, PluginResultHandler> callbacks = new HashMap<Integer, PluginResultHandler>();

    synchronized void add(int id, String identifier, PluginResultHandler callback) {
        callbacks.put(id, callback);
    }

    /**
     * The transaction's callback, or null when it has none or has ended.
     */
    synchronized PluginResultHandler remove(int id) {
        return callbacks.remove(id);
    }
}
