/*
 * Builds and shows the non-cancellable wait dialog that showWaitDialog posts. It stores the dialog
 * in the activity's loadingDialog so that later callbacks can dismiss it and clear the field.
 */
package com.dornero.android.payment.frame.ui;

import android.app.ProgressDialog;
import android.view.WindowManager;

final class ShowProgressRunnable implements Runnable {

    ShowProgressRunnable(SkynetPayActivity skynetPayActivity, String message) {
        activity = skynetPayActivity;
        this.message = message;
    }

    public final void run() {
        activity.loadingDialog = new ProgressDialog(activity);
        activity.loadingDialog.setMessage(message);
        activity.loadingDialog.setCancelable(false);

        // show() throws BadTokenException when the activity window is no longer valid, for example
        // after finishing; the dialog is then left unshown but still held in the field.
        try {
            activity.loadingDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // do nothing
        }
    }

    final SkynetPayActivity activity;
    final String message;
}
