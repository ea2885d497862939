/*
 * run creates views and a dialog on the activity, so it has to run on the activity's UI thread.
 * The OK button trims the typed code and posts it to pay/redeem, and the answer is parsed as
 * Redeemed. A failure also shows a toast before the callback is told. Cancel reports CANCEL
 * without contacting the server, and the dialog closes only through one of its two buttons.
 */
package com.dornero.android.payment.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.s1.lib.internal.BaseBean;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

import java.util.HashMap;

/**
 * The redeem view: a code that the server takes gives OK with its product's identifier as the
 * message; a refused code gives ERROR with the server's message.
 */
final class RedeemRunnable implements Runnable {

    /**
     * The bean for the redeem answer. Only identifier is read, and it becomes the OK result's
     * message.
     */
    static final class Redeemed extends BaseBean {
        String identifier;
    }

    final PaymentPlugin plugin;
    final Activity activity;
    final PluginResultHandler callback;

    RedeemRunnable(PaymentPlugin plugin, Activity activity, PluginResultHandler callback) {
        this.plugin = plugin;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final EditText input = new EditText(activity);
        input.setHint(plugin.getString("redeem_hint"));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(plugin.getString("redeem_title"));
        builder.setView(input);
        builder.setPositiveButton(plugin.getString("redeem_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Surrounding spaces are trimmed, and an empty code is still sent.
                redeem(input.getText().toString().trim());
            }
        });
        builder.setNegativeButton(plugin.getString("redeem_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onHandlePluginResult(new PluginResult(PluginResult.Status.CANCEL));
            }
        });
        // The dialog is not cancelable, so back or a touch outside can't close it without a result
        // reaching the callback.
        builder.setCancelable(false);
        builder.show();
    }

    private void redeem(String code) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        RequestManager.request("POST", "pay/redeem", params, 0, Redeemed.class, new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                callback.onHandlePluginResult(new PluginResult(PluginResult.Status.OK, ((Redeemed) response).identifier));
            }

            @Override
            public void onError(ServerError error) {
                // The ServerError's string form is used both in the toast and as the ERROR
                // message, which Skynet passes on as the fail reason.
                plugin.makeToast(plugin.getString("redeem_failed") + ", " + error);
                callback.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, error.toString()));
            }
        });
    }
}
