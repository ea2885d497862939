/*
 * On success, it closes the loading bar and then, in a posted runnable, marks the account as got.
 * It delivers OK with token_key and token_secret, plus extra_info, through
 * LoginCancelListener.deliver. On error, it closes the bar and shows the server's error in a
 * toast, and no result reaches the caller.
 */
package com.dornero.android.user.renren;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;

/**
 * The server's answer to the form: OK with the token pair, or its message shown while the form
 * stays open.
 */
final class RenrenLoginCallback implements RequestCallback {

	final RenrenPlugin plugin;

	RenrenLoginCallback(RenrenPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public final void onSuccess(Object response) {
		// The answer is cast before posting so the runnable holds it as a final local.
		final SocialLoginInfo info = (SocialLoginInfo) response;
		plugin.closeLoadingBar();
		plugin.post(new Runnable() {
			@Override
			public void run() {
				plugin.onGetAccountSuccess();
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("token_key", info.token_key);
				data.put("token_secret", info.token_secret);
				LoginCancelListener.deliver(plugin, PluginResult.Status.OK, data);
			}
		});
	}

	@Override
	public final void onError(ServerError error) {
		plugin.closeLoadingBar();
		plugin.makeToast(plugin.userInterface.getString("chat_login_fail") + ", " + error);
	}
}
