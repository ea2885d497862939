/*
 * Reports CANCEL to the current login's handler when the player cancels the dialog. With no
 * handler set, cancelling reports nothing.
 */
package com.dornero.android.user.ledou;

import android.content.DialogInterface;

import com.s1.lib.plugin.PluginResult;

/**
 * Closing the login dialog without signing in reports CANCEL.
 */
final class LoginDialogCancelListener implements DialogInterface.OnCancelListener {

    final LedouPlugin plugin;

    LoginDialogCancelListener(LedouPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (plugin.loginHandler != null) {
            plugin.loginHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.CANCEL));
        }
    }
}
