/*
 * Receives the server's reply to order creation. Both outcomes close the wait dialog before
 * anything else, so no dialog is left over whichever way the request ends. Success passes the new
 * order id to the callback, which continues payment.
 */
package com.dornero.android.payment.frame.ui;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;
import com.dornero.android.payment.frame.bean.Payment;

final class OrderResultCallback implements RequestCallback {

    OrderResultCallback(SkynetPayActivity skynetPayActivity, SkynetPayActivity.PaymentCallback callback) {
        activity = skynetPayActivity;
        this.callback = callback;
    }

    public final void onSuccess(Object obj) {
        if (activity.loadingDialog != null) {
            try {
                activity.loadingDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            activity.loadingDialog = null;
        }

        // The request layer delivers a Payment here, and the cast fails for any other type. Its id
        // becomes the order id that the payment plugin later sees.
        Payment payment = (Payment) obj;
        callback.onSuccess(payment.id);
    }

    public final void onError(ServerError serverError) {
        if (activity.loadingDialog != null) {
            try {
                activity.loadingDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            activity.loadingDialog = null;
        }

        // Error code 2 is handled as the product having been paid already. The transaction ends
        // with OK and the message already_paid, so notifyTransaction reports it as a success with
        // full order details.
        if (serverError.err_code == 2) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, "already_paid");
            activity.notifyTransaction(result);
        } else {
            // Other server errors go to the callback's onError, which ends the transaction as an
            // ERROR carrying the error's string form.
            callback.onError(serverError.toString());
        }

    }

    final SkynetPayActivity activity;
    final SkynetPayActivity.PaymentCallback callback;
}
