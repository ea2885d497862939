/*
 * Sends CANCEL with no payload to the stored callback when the exit dialog's negative button is
 * clicked. The dialog and button index are ignored, and a null callback does nothing.
 */
package com.dornero.android.game;

import android.content.DialogInterface;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

final class NegativeClickListener implements DialogInterface.OnClickListener {

	final GamePlugin plugin;
	final PluginResultHandler callback;

	NegativeClickListener(GamePlugin plugin2, PluginResultHandler cb) {
		this.plugin = plugin2;
		this.callback = cb;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		if (callback != null) {
			PluginResult r = new PluginResult(PluginResult.Status.CANCEL);
			callback.onHandlePluginResult(r);
		}
	}
}
