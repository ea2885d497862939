/*
 * Builds a progress dialog over the given activity with the chat_loading text, keeps it in the
 * plugin's loadingDialog field and shows it.
 */
package com.dornero.android.user.qq;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows the loading bar over the activity.
 */
final class ShowLoadingTask implements Runnable {

    final QQPlugin plugin;
    final Activity activity;

    ShowLoadingTask(QQPlugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(plugin.userInterface.getString("chat_loading"));
        // Back can't dismiss it, so it stays up until code dismisses it.
        dialog.setCancelable(false);
        plugin.loadingDialog = dialog;
        dialog.show();
    }
}
