/*
 * Sends OK with no payload to the stored callback when the exit dialog's positive button is
 * clicked. The dialog and button index are ignored, and a null callback makes the click do
 * nothing.
 */
package com.dornero.android.game;

import android.content.DialogInterface;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

final class PositiveClickListener implements DialogInterface.OnClickListener {

    final GamePlugin plugin;
    final PluginResultHandler callback;

    PositiveClickListener(GamePlugin plugin, PluginResultHandler cb) {
        this.plugin = plugin;
        this.callback = cb;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        if (callback != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK);
            callback.onHandlePluginResult(r);
        }
    }
}
