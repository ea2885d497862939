/*
 * Handles the background-login result started by createOrder when the user was not yet authorized.
 * On success it goes on to order creation with the same callback, and the wait dialog stays up
 * until the order request returns. On failure it closes the wait dialog and reports the localized
 * network-error text through the callback, which ends the transaction.
 */
package com.dornero.android.payment.frame.ui;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

final class LoginResultListener implements PluginResultHandler {

    LoginResultListener(SkynetPayActivity skynetPayActivity, SkynetPayActivity.PaymentCallback callback) {
        activity = skynetPayActivity;
        this.callback = callback;
    }

    public final void onHandlePluginResult(PluginResult result) {
        if (result.getStatus() == PluginResult.Status.OK) {
            activity.createOrderAction(callback);
        } else {
            if (activity.loadingDialog != null) {
                try {
                    activity.loadingDialog.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
                activity.loadingDialog = null;
            }
            callback.onError(activity.paymentPlugin.getString("NETWORK_ERROR"));
        }
    }

    final SkynetPayActivity activity;
    final SkynetPayActivity.PaymentCallback callback;
}
