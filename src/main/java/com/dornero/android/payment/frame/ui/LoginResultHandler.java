/*
 * Receives the background-login result for methods that need a logged-in user but no server order.
 * It hands the result to LoginResultRunnable through the payment plugin's post, and that runnable
 * closes the wait dialog and then pays or fails.
 */
package com.dornero.android.payment.frame.ui;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

final class LoginResultHandler implements PluginResultHandler {

    LoginResultHandler(SkynetPayActivity skynetPayActivity) {
        activity = skynetPayActivity;
    }

    public final void onHandlePluginResult(PluginResult loginResult) {
        activity.paymentPlugin.post(new LoginResultRunnable(this, loginResult));
    }

    final SkynetPayActivity activity;
}
