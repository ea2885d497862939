package com.dornero.android.user.renren;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestManager;

import java.util.HashMap;

/**
 * Asks the SDK server where a Renren token is got: its answer's redirect is the page to sign in
 * on.
 */
final class TokenFetchTask implements Runnable {

	/** A state to ask the page with, or null. */
	final String state;
	final RequestCallback callback;
	final RenrenPlugin plugin;

	TokenFetchTask(String state, RequestCallback callback, RenrenPlugin plugin) {
		this.state = state;
		this.callback = callback;
		this.plugin = plugin;
	}

	@Override
	public final void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (state != null) {
			params.put("state", state);
		}
		RequestManager.request("GET", "renren/token", params, 0, SocialLoginInfo.class, callback);
	}
}
