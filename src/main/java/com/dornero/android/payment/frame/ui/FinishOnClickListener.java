/*
 * Finishes the payment activity when the install-plugin dialog's negative button is pressed, so
 * onDestroy reports the transaction as cancelled.
 */
package com.dornero.android.payment.frame.ui;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {

    FinishOnClickListener(SkynetPayActivity skynetPayActivity) {
        activity = skynetPayActivity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.finish();
    }

    final SkynetPayActivity activity;
}
