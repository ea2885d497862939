/*
 * Sends the channel id, uuid, name, password and type in a POST to renren/social_login through
 * RequestManager, which reads the answer as a SocialLoginInfo for the callback, such as
 * RenrenLoginCallback. The constructor takes the password before the username, so callers must
 * pass them in that order.
 */
package com.dornero.android.user.renren;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestManager;

import java.util.HashMap;

/**
 * Signs in to the SDK server with a Renren name and password; the answer is a SocialLoginInfo.
 */
final class SocialLoginTask implements Runnable {

	final RenrenPlugin plugin;
	final String channelId;
	final String uuid;
	final String password;
	final String username;
	final String type;
	final RequestCallback callback;

	SocialLoginTask(RenrenPlugin plugin, String channelId, String uuid, String password, String username, String type,
			RequestCallback callback) {
		this.plugin = plugin;
		this.channelId = channelId;
		this.uuid = uuid;
		this.password = password;
		this.username = username;
		this.type = type;
		this.callback = callback;
	}

	@Override
	public final void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("channel_id", channelId);
		params.put("uuid", uuid);
		params.put("username", username);
		params.put("password", password);
		params.put("type", type);
		RequestManager.request("POST", "renren/social_login", params, 0, SocialLoginInfo.class, callback);
	}
}
