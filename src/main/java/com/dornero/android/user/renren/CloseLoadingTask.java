/*
 * Dismisses every dialog in the plugin's dialogs list, where ShowLoadingTask puts its bars, then
 * empties that list.
 */
package com.dornero.android.user.renren;

import android.app.Dialog;

/**
 * Closes every loading bar that is open.
 */
final class CloseLoadingTask implements Runnable {

	final RenrenPlugin plugin;

	CloseLoadingTask(RenrenPlugin plugin) {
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
