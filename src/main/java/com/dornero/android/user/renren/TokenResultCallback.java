package com.dornero.android.user.renren;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

/**
 * The token fetch's answer, handed on as the page to sign in on, or as a failure with its message.
 */
final class TokenResultCallback implements RequestCallback {

	final RenrenPlugin plugin;
	final RenrenPlugin.LoginCallback<String> callback;

	TokenResultCallback(RenrenPlugin plugin, RenrenPlugin.LoginCallback<String> callback) {
		this.plugin = plugin;
		this.callback = callback;
	}

	@Override
	public final void onSuccess(Object response) {
		plugin.closeLoadingBar();
		callback.onResult(true, "", ((SocialLoginInfo) response).redirect);
	}

	@Override
	public final void onError(ServerError error) {
		plugin.closeLoadingBar();
		callback.onResult(false, error.toString(), null);
	}
}
