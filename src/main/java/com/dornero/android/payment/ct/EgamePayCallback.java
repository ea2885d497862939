/*
 * Turns the carrier SDK's pay answers into plugin results. Its static finish is shared with
 * SmsFeeCallback.
 */
package com.dornero.android.payment.ct;

import cn.egame.terminal.smspay.EgamePayListener;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

/**
 * The carrier's answer to a payment: OK when paid, ERROR otherwise.
 */
final class EgamePayCallback implements EgamePayListener {

    final TelecomPlugin plugin;
    final PluginResultHandler resultHandler;

    EgamePayCallback(TelecomPlugin plugin, PluginResultHandler resultHandler) {
        this.plugin = plugin;
        this.resultHandler = resultHandler;
    }

    @Override
    public void paySuccess(String code) {
        finish(plugin, resultHandler, new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void payFailed(String code, int error) {
        // The message joins the plug-in's tips_pay_failed text with the carrier's error number;
        // for example, error 3 gives the tip followed by " (3)".
        finish(plugin, resultHandler, new PluginResult(PluginResult.Status.ERROR, plugin.getString("tips_pay_failed") + " (" + error + ")"));
    }

    /**
     * The SMS receiver is unregistered before reporting, so it is dropped on success and on
     * failure alike, even when no handler was given.
     */
    static void finish(TelecomPlugin plugin, PluginResultHandler resultHandler, PluginResult result) {
        plugin.unregisterSmsReceiver();
        if (resultHandler != null) {
            resultHandler.onHandlePluginResult(result);
        }
    }
}
