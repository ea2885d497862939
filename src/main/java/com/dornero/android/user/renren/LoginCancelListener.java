package com.dornero.android.user.renren;

import android.content.DialogInterface;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;

/**
 * Closing the sign-in form reports CANCEL with extra_info.
 */
final class LoginCancelListener implements DialogInterface.OnCancelListener {

	final RenrenPlugin plugin;

	LoginCancelListener(RenrenPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		deliver(plugin, PluginResult.Status.CANCEL, new HashMap<String, Object>());
	}

	/**
	 * Gives the caller a result, with the extra_info of its call.
	 */
	static void deliver(RenrenPlugin plugin, PluginResult.Status status, HashMap<String, Object> data) {
		data.put("extra_info", plugin.extraInfo);
		if (plugin.loginHandler != null) {
			plugin.loginHandler.onHandlePluginResult(new PluginResult(status, data));
		}
	}
}
