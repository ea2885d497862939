/*
 * Turns the upload request's outcome into a result for the callback held by its UploadTask.
 * Success gives OK with an empty string, failure gives ERROR with the server error's text, and a
 * null callback gets nothing.
 */
package com.dornero.android.game;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;

final class UploadCallback implements RequestCallback {

	final UploadTask task;

	UploadCallback(UploadTask task) {
		this.task = task;
	}

	@Override
	public final void onSuccess(Object respObject) {
		if (task.callback != null) {
			PluginResult r = new PluginResult(PluginResult.Status.OK, "");
			task.callback.onHandlePluginResult(r);
		}
	}

	@Override
	public final void onError(ServerError error) {
		if (task.callback != null) {
			PluginResult r = new PluginResult(PluginResult.Status.ERROR,
					error.toString());
			task.callback.onHandlePluginResult(r);
		}
	}
}
