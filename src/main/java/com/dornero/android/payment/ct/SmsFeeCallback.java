/*
 * Adapts the SMS fee SDK's listener to plugin results. It reuses EgamePayCallback.finish, so both
 * carrier paths drop the SMS receiver and report in the same way.
 */
package com.dornero.android.payment.ct;

import cn.game189.sms.SMSListener;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

/**
 * The carrier's answer to an SMS payment: OK when paid, ERROR otherwise.
 */
final class SmsFeeCallback implements SMSListener {

    final TelecomPlugin plugin;
    final PluginResultHandler resultHandler;

    SmsFeeCallback(TelecomPlugin plugin, PluginResultHandler resultHandler) {
        this.plugin = plugin;
        this.resultHandler = resultHandler;
    }

    @Override
    public void smsOK(String feeName) {
        EgamePayCallback.finish(plugin, resultHandler, new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void smsFail(String feeName, int error) {
        // As in the other carrier callback, the error number follows the tips_pay_failed text in
        // brackets.
        EgamePayCallback.finish(plugin, resultHandler,
                new PluginResult(PluginResult.Status.ERROR, plugin.getString("tips_pay_failed") + " (" + error + ")"));
    }
}
