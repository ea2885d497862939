package com.dornero.android.user.renren;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;

/**
 * The page to get a Renren token on opens in the web dialog; its token, a closed dialog or a
 * failure becomes the caller's result.
 */
final class SnsTokenCallback implements RenrenPlugin.LoginCallback<String> {

	final RenrenPlugin plugin;

	SnsTokenCallback(RenrenPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void onResult(boolean isSuccess, String message, final String page) {
		if (!isSuccess) {
			plugin.makeToast(plugin.userInterface.getString("chat_login_fail") + ", " + message);
			LoginCancelListener.deliver(plugin, PluginResult.Status.ERROR, new HashMap<String, Object>());
			return;
		}
		plugin.post(new Runnable() {
			@Override
			public void run() {
				plugin.new WebLoginDialog(plugin.activity, page, new RenrenPlugin.ResultCallback<String>() {
					@Override
					public void onResult(String token) {
						HashMap<String, Object> data = new HashMap<String, Object>();
						if (token == null) {
							LoginCancelListener.deliver(plugin, PluginResult.Status.CANCEL, data);
						} else {
							data.put("access_token", token);
							LoginCancelListener.deliver(plugin, PluginResult.Status.OK, data);
						}
					}
				}).show();
			}
		});
	}
}
