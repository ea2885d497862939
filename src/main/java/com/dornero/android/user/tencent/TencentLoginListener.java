/*
 * Receives the result of a Tencent login UI flow and turns it into a plugin result for the stored
 * callback. onError and onCancel report only ERROR or CANCEL. onComplete parses the response JSON
 * into a TencentSession held in the static TencentUserPlugin.session field, then stamps it with
 * the plugin's app id and the current time. It caches the session's string form under a fixed
 * local-cache key and returns OK with the access token, the serialized session and the extra info
 * given at construction. Each result is skipped when callback is null.
 */
package com.dornero.android.user.tencent;

import android.util.Log;

import com.s1.json.core.JsonParser;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.util.LocalCache;
import com.s1.lib.util.Logger;
import com.dornero.android.user.tencent.bean.TencentSession;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

final class TencentLoginListener implements IUiListener {

	final TencentUserPlugin plugin;
	final PluginResultHandler callback;
	/**
	 * Passed through unchanged into the OK result map under extra_info.
	 */
	final String extraInfo;

	TencentLoginListener(TencentUserPlugin plugin, PluginResultHandler callback, String extraInfo) {
		this.plugin = plugin;
		this.callback = callback;
		this.extraInfo = extraInfo;
	}

	@Override
	public void onError(UiError e) {
		Log.e("QQSharePlugin", "errorDetail:" + e.errorDetail
				+ "  errorMessage:" + e.errorMessage);
		if (callback != null) {
			callback.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR));
		}
	}

	@Override
	public void onCancel() {
		Logger.debug("QQSharePlugin", "onCancel");
		if (callback != null) {
			callback.onHandlePluginResult(new PluginResult(PluginResult.Status.CANCEL));
		}
	}

	@Override
	public void onComplete(Object response) {
		Logger.debug("QQSharePlugin", "onComplete");
		try {
			// String.valueOf turns a null response into the text "null". If parsing fails or
			// yields null, this line or the next throws, and the catch clears the shared session,
			// so the branch below reports ERROR instead of keeping a half-filled session.
			TencentUserPlugin.session = new JsonParser().fromJson(String.valueOf(response), TencentSession.class);
			TencentUserPlugin.session.app_id = plugin.appId;
			TencentUserPlugin.session.gotTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			TencentUserPlugin.session = null;
		}
		if (TencentUserPlugin.session != null) {
			// 缓存TencentSession
			LocalCache.put("KEY_TENCENT_CACHE", TencentUserPlugin.session.toString());
			Logger.debug("QQSharePlugin", "TencentSession cached");
			// 通过回调返回会话信息
			Map<String, Object> resultObj = new HashMap<String, Object>();
			resultObj.put("access_token", TencentUserPlugin.session.access_token);
			resultObj.put("TencentSession", TencentUserPlugin.session.toString());
			resultObj.put("extra_info", extraInfo);
			if (callback != null) {
				callback.onHandlePluginResult(new PluginResult(PluginResult.Status.OK, resultObj));
			}
		} else {
			if (callback != null) {
				callback.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR));
			}
		}
	}

}
