/*
 * Finishes the payment activity when the install-plugin dialog is cancelled; since no result has
 * been reported yet, onDestroy then reports the transaction as CANCEL.
 */
package com.dornero.android.payment.frame.ui;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    FinishOnCancelListener(SkynetPayActivity skynetPayActivity) {
        activity = skynetPayActivity;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        activity.finish();
    }

    final SkynetPayActivity activity;
}
