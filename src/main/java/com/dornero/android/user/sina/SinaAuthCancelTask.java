/*
 * Ends the call through the plugin's finish, which closes the auth page and the loading bar and
 * then hands this result to the caller's handler.
 */
package com.dornero.android.user.sina;

import android.content.DialogInterface;

import com.s1.lib.plugin.PluginResult;

/**
 * The player closed the auth page: the caller gets CANCEL.
 */
final class SinaAuthCancelTask implements Runnable {

    final SinaAuthCancelListener listener;
    final DialogInterface dialog;
    final PluginResult result;

    SinaAuthCancelTask(SinaAuthCancelListener listener, DialogInterface dialog, PluginResult result) {
        this.listener = listener;
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.parent.plugin.finish(result);
    }
}
