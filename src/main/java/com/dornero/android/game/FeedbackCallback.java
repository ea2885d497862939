/*
 * Passes the outcome of a feedback post to the plugin callback: OK with no payload, or ERROR with
 * the server error's text. If the callback is null, both methods do nothing.
 */
package com.dornero.android.game;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

final class FeedbackCallback implements RequestCallback {

	final GamePlugin plugin;
	final PluginResultHandler callback;

	FeedbackCallback(GamePlugin plugin, PluginResultHandler callback) {
		this.plugin = plugin;
		this.callback = callback;
	}

	@Override
	public final void onSuccess(Object respObject) {
		if (callback != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			callback.onHandlePluginResult(result);
		}
	}

	@Override
	public final void onError(ServerError error) {
		if (callback != null) {
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,
					error.toString());
			callback.onHandlePluginResult(result);
		}
	}
}
