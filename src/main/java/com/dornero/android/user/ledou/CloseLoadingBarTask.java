/*
 * Dismisses each dialog that ShowLoadingBarTask added to plugin.dialogs, then empties the list so
 * that no dialog is dismissed twice.
 */
package com.dornero.android.user.ledou;

import android.app.Dialog;

/**
 * Closes every loading bar that is open.
 */
final class CloseLoadingBarTask implements Runnable {

    final LedouPlugin plugin;

    CloseLoadingBarTask(LedouPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        for (Dialog dialog : plugin.dialogs) {
            dialog.dismiss();
        }
        plugin.dialogs.clear();
    }
}
