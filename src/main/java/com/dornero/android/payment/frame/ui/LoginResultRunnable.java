/*
 * Runs the login outcome that LoginResultHandler posts. The wait dialog is closed first in every
 * case. A successful login then continues into pay().
 */
package com.dornero.android.payment.frame.ui;

import com.s1.lib.plugin.PluginResult;

final class LoginResultRunnable implements Runnable {

    LoginResultRunnable(LoginResultHandler loginResultHandler, PluginResult loginResult) {
        handler = loginResultHandler;
        result = loginResult;
    }

    public final void run() {
        if (handler.activity.loadingDialog != null) {
            try {
                handler.activity.loadingDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            handler.activity.loadingDialog = null;
        }

        PluginResult.Status code = result.getStatus();
        if (code == PluginResult.Status.OK) {
            handler.activity.pay();
        } else {
            // Any non-OK status, including a cancelled login, is reported as an ERROR carrying the
            // localized network-error text; notifyTransaction matches that text to show a toast.
            PluginResult failedResult = new PluginResult(PluginResult.Status.ERROR,
                    handler.activity.paymentPlugin.getString("NETWORK_ERROR"));
            handler.activity.notifyTransaction(failedResult);
        }
    }

    final LoginResultHandler handler;
    final PluginResult result;
}
