/*
 * Loads a bundled JSON asset once and keeps its weixin_msg text in a process-wide singleton. The
 * first getInstance call reads the asset through the given context, and later calls ignore their
 * context and return the same instance. The message stays null if the asset could not be read or
 * parsed, and is empty if the key is missing.
 */
package com.dornero.android.weixin;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeixinTemplateConfig {

	private String weixinMsg;

	private static WeixinTemplateConfig instance = null;

	private WeixinTemplateConfig(Context context) {
		AssetManager assetManager = context.getAssets();

		try {
			InputStream inputStream = assetManager
					.open("skynet/weixin/weixin_config.txt");
			JSONObject json = new JSONObject(readStream(inputStream));
			weixinMsg = json.optString("weixin_msg");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public String getWeixinMsg() {
		return weixinMsg;
	}

	/**
	 * Reads byte by byte to the end of the stream and decodes with the platform default charset.
	 */
	private static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int i = is.read();

		while (i != -1) {
			bo.write(i);
			i = is.read();
		}
		is.close();

		return bo.toString();
	}

	public static WeixinTemplateConfig getInstance(Context context) {
		if (instance == null) {
			instance = new WeixinTemplateConfig(context);
		}
		return instance;
	}

}
