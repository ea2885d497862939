/*
 * Fetches one saved game archive on a worker thread. It asks the server for the archive's address,
 * gets the URL from the JSON reply through GamePlugin, then downloads the bytes with
 * GamePlugin.downloadFile. The callback, when one is given, gets exactly one result.
 */
package com.dornero.android.game;

import android.webkit.URLUtil;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ResponseParser;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.request.RequestResult;

import java.util.HashMap;

final class DownloadTask implements Runnable {

	final GamePlugin plugin;
	final String keyName;
	final PluginResultHandler callback;

	DownloadTask(GamePlugin plugin, String keyName, PluginResultHandler cb) {
		this.plugin = plugin;
		this.keyName = keyName;
		this.callback = cb;
	}

	@Override
	public final void run() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("keyname", keyName);

		// 获取下载地址
		RequestResult result = RequestManager.requestSync("GET",
				"players/get_game_archive_url", params,
				257);

		// A ServerError ends the task with an ERROR carrying the error's text. Any other parsed
		// value is taken to be the JSON string that holds the URL.
		Object obj = new ResponseParser(result).parse(null);
		if (obj instanceof ServerError) {
			if (callback != null) {
				callback.onHandlePluginResult(new PluginResult(
						PluginResult.Status.ERROR, ((ServerError) obj)
								.toString()));
			}
			return;
		}

		// 从返回数据里解析出实际的下载地址
		String url = null;

		// A cast or JSON failure leaves url null, which the check below turns into an ERROR
		// result.
		try {
			url = plugin.getUrlFromJson((String) obj);
		} catch (Exception e) {
			if (ServerConfig.verbose) e.printStackTrace();
		}

		if (url == null || !URLUtil.isValidUrl(url)) {

			if (callback != null) {
				callback.onHandlePluginResult(new PluginResult(
						PluginResult.Status.ERROR, false));
			}

			return;
		}

		byte[] content = plugin.downloadFile(url);

		// downloadFile returns null on any failure, so a failed download reaches the else branch
		// and reports ERROR with false.
		if (callback != null && content != null) {

			callback.onHandlePluginResult(new PluginResult(
					PluginResult.Status.OK, content));

		} else {

			if (callback != null) {
				callback.onHandlePluginResult(new PluginResult(
						PluginResult.Status.ERROR, false));
			}
		}
	}
}
