/*
 * Builds a progress dialog with the chat_loading text that back can't dismiss, adds it to the
 * plugin's dialogs list and shows it.
 */
package com.dornero.android.user.renren;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows the loading bar over the activity; CloseLoadingTask closes it.
 */
final class ShowLoadingTask implements Runnable {

	final RenrenPlugin plugin;
	final Activity activity;

	ShowLoadingTask(RenrenPlugin plugin, Activity activity) {
		this.plugin = plugin;
		this.activity = activity;
	}

	@Override
	public final void run() {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(plugin.userInterface.getString("chat_loading"));
		dialog.setCancelable(false);
		// Being in this list is how CloseLoadingTask finds the dialog and dismisses it.
		plugin.dialogs.add(dialog);
		dialog.show();
	}
}
