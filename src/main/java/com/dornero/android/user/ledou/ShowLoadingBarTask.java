/*
 * Builds a progress dialog showing the chat_loading text over the given activity and records it in
 * plugin.dialogs, where CloseLoadingBarTask finds it.
 */
package com.dornero.android.user.ledou;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows the loading bar over the activity; CloseLoadingBarTask closes it.
 */
final class ShowLoadingBarTask implements Runnable {

    final LedouPlugin plugin;
    final Activity activity;

    ShowLoadingBarTask(LedouPlugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(plugin.getString("chat_loading"));
        // Not cancelable, so the player can't dismiss it; it stays until CloseLoadingBarTask runs.
        dialog.setCancelable(false);
        plugin.dialogs.add(dialog);
        dialog.show();
    }
}
