package com.dornero.android.payment.frame.ui;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;

final class ActivityPaymentCallback implements SkynetPayActivity.PaymentCallback {

    ActivityPaymentCallback(SkynetPayActivity activity) {
        this.activity = activity;
    }

    public final void onSuccess(String orderId) {
        final SkynetPayActivity activity = this.activity;
        HashMap<String, Object> hashmap = activity.payParams;
        hashmap.put("order.id", orderId);

        activity.pay();
    }

    public final void onError(String reason) {
        final SkynetPayActivity activity = this.activity;
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, reason);
        activity.notifyTransaction(result);
    }

    final SkynetPayActivity activity;
}
