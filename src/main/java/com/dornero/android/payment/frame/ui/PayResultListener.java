/*
 * Forwards whatever result the payment plugin reports, success or failure, unchanged to
 * notifyTransaction, which finishes the activity and informs the payment framework.
 */
package com.dornero.android.payment.frame.ui;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

final class PayResultListener implements PluginResultHandler {

    PayResultListener(PayRunnable payRunnable) {
        this.payRunnable = payRunnable;
    }

    public final void onHandlePluginResult(PluginResult result) {
        payRunnable.activity.notifyTransaction(result);
    }

    final PayRunnable payRunnable;
}
