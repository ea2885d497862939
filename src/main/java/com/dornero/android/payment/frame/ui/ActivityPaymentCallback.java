/*
 * Carries the result of server order creation back to the activity. A returned order id is stored
 * in the pay parameters and payment continues, while a failure ends the transaction as an ERROR.
 */
package com.dornero.android.payment.frame.ui;

import com.s1.lib.plugin.PluginResult;

final class ActivityPaymentCallback implements SkynetPayActivity.PaymentCallback {

    ActivityPaymentCallback(SkynetPayActivity activity) {
        this.activity = activity;
    }

    public final void onSuccess(String orderId) {
        // The id is stored before pay() so the payment plugin receives the server-issued id under
        // this key, unless commonPayAction later replaces it with a generated id.
        activity.payParams.put("order.id", orderId);

        activity.pay();
    }

    public final void onError(String reason) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, reason);
        activity.notifyTransaction(result);
    }

    final SkynetPayActivity activity;
}
