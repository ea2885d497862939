/*
 * Starts the chosen payment plugin with the assembled payParams. commonPayAction posts it only
 * after parameters and any generated order id are in place.
 */
package com.dornero.android.payment.frame.ui;

final class PayRunnable implements Runnable {

    PayRunnable(SkynetPayActivity skynetPayActivity) {
        activity = skynetPayActivity;
    }

    public final void run() {
        activity.payPlugin.pay(activity.payParams, new PayResultListener(this));
    }

    final SkynetPayActivity activity;
}
