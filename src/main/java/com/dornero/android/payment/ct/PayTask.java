/*
 * Carries one payment's parameters and result handler so that TelecomPlugin.payInner can run
 * later, on whichever thread executes this runnable; run makes that one call and nothing more.
 */
package com.dornero.android.payment.ct;

import com.s1.lib.plugin.PluginResultHandler;

import java.util.HashMap;

final class PayTask implements Runnable {

    final TelecomPlugin plugin;
    final HashMap<String, Object> para;
    final PluginResultHandler resultHandler;

    PayTask(TelecomPlugin plugin, HashMap<String, Object> para, PluginResultHandler resultHandler) {
        this.plugin = plugin;
        this.para = para;
        this.resultHandler = resultHandler;
    }

    @Override
    public final void run() {
        plugin.payInner(para, resultHandler);
    }
}
