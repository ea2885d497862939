package com.dornero.android.payment.frame.ui;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.dornero.android.payment.frame.PaymentPlugin;

final class LoginResultHandler implements PluginResultHandler {

    LoginResultHandler(SkynetPayActivity skynetPayActivity) {
        activity = skynetPayActivity;
    }

    public final void onHandlePluginResult(PluginResult loginResult) {
        final SkynetPayActivity activity = this.activity;
        LoginResultRunnable loginResultRunnable = new LoginResultRunnable(this, loginResult);
        PaymentPlugin paymentPlugin = activity.paymentPlugin;
        paymentPlugin.post(loginResultRunnable);
    }

    final SkynetPayActivity activity;
}
