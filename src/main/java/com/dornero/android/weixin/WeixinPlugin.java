/*
 * Shares text, image or webpage messages to a Weixin chat or the timeline through the Tencent
 * Weixin SDK, and broadcasts reward counts. onInitialize registers the app once per process into
 * the static api and looks up the user plugin, so it must run before any send or version check.
 * The callback form of sendWeixinMessage builds a chat text message from
 * getServerWeixinMsgTemplate. That method prefers a server template kept in shared preferences for
 * two days and falls back to a bundled asset. The map form takes its fields from the caller. Both
 * dispatch on msgType to private helpers that each fill a SendMessageToWX.Req.
 */
package com.dornero.android.weixin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.calbedex.track.CalbeDexAPI;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;
import com.s1.lib.plugin.leisure.interfaces.WeixinAbstract;
import com.s1.lib.util.DeviceUtils;
import com.s1.lib.util.Logger;
import com.dornero.android.weixin.bean.WeixinMsg;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;

public class WeixinPlugin extends WeixinAbstract {

	private static final String LOG_TAG = "WeixinPlugin";

	/**
	 * Lowest value of api.getWXAppSupportAPI() at which timeline sharing is allowed.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * These limits are compared with String.length() of the title, description and text; going
	 * over any of them throws a RuntimeException instead of truncating.
	 */
	private static final int MAX_TITLE_LENGTH = 512;

	private static final int MAX_DESCRIPTION_LENGTH = 1024;

	private static final int MAX_TEXT_LENGTH = 10240;

	/**
	 * Static so registration happens once per process even when several plugin instances
	 * initialize.
	 */
	private static boolean registered = false;

	/**
	 * 微信API接口
	 */
	private static IWXAPI api;

	/**
	 * Set in onInitialize; used to load the asset template and to look up the user plugin.
	 */
	private Context context;
	private UserInterface userInterface;

	/*
	 * 从服务端获取默认的发通栏的模板
	 */
	public String getServerWeixinMsgTemplate() {
		Context context = ConfigManager.getInstance().getContext();
		SharedPreferences share = context.getSharedPreferences(
				"dgc_sms_template", Context.MODE_PRIVATE);
		String data = share.getString("data", null);
		long time = System.currentTimeMillis();
		// With no stored time the default is now, so the elapsed time is 0 and only missing data
		// triggers a fetch. The window is 48*60*60*1000 = 172,800,000 ms; a template stored 50
		// hours earlier gives 180,000,000 ms and is fetched again.
		long templateTime = share.getLong("time", time);
		Logger.info("WeixinPlugin", "getServerWeixinMsgTemplate:" + data + ":"
				+ templateTime);
		// 判断如果共享数据中没有模板或者距上次获取已满两天，那么再调用该接口
		if (data == null || (time - templateTime) >= 48 * 60 * 60 * 1000) {
			// 请求接口，取数据
			String gid = (String) userInterface.getExtendValue("GID");
			String cid = ConfigManager.getInstance().getChannelId();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("gid", gid);
			params.put("cid", cid);
			// sign is added last so the map passed to signMap holds only gid and cid.
			params.put("sign", WeixinSigner.signMap(params));
			// Blocking GET with 5000 as the last argument. A null result or a ServerError falls
			// back to the asset template.
			Object result = RequestManager.requestSync("GET", "get_weixin_template", params, 0x11000101, null, 5000);
			if (result != null && !(result instanceof ServerError)) {
				Logger.debug(LOG_TAG, "getServerWeixinMsgTemplate respose: " + result);
				JsonParser json = new JsonParser();
				StringReader sr = new StringReader(result.toString());
				// The cast assumes the body is a JSON object. Parse or cast failures propagate to
				// the caller, which sendWeixinMessage(callback) catches.
				JsonObject jobj = (JsonObject) json.parse(sr);
				// 服务端有数据
				if ((jobj != null && jobj.has("data"))
						&& ((JsonObject) jobj.get("data")).get("weixin_msg") != null
						&& !"".equals(((JsonObject) jobj.get("data")).get("weixin_msg").getAsString()
								.trim())) {
					// Stores the whole data object as JSON text, so callers read weixin_msg from
					// the returned string. Saving the time with it restarts the two-day window.
					data = jobj.get("data").toString();
					share.edit().putString("data", data)
							.putLong("time", System.currentTimeMillis())
							.commit();
				}
				// 服务端数据为空
				else {
					// 取本地配置文件中的配置数据
					data = WeixinTemplateConfig.getInstance(this.context)
							.getWeixinMsg();
					Logger.debug(LOG_TAG, "获取本地模板" + data);
				}
			} else {
				// 调用接口出错，取本地配置文件中的配置数据
				Logger.debug(LOG_TAG, "getServerWeixinMsgTemplate error: " + result);
				// As in the empty-server case, fallback text is not written to preferences, so the
				// next call tries the server again.
				data = WeixinTemplateConfig.getInstance(this.context)
						.getWeixinMsg();
			}
		}
		// Returns the stored or fetched JSON, or the asset message, which may be null if the asset
		// failed to load.
		return data;
	}

	@Override
	public void sendWeixinMessage(final PluginResultHandler callback) {
		// The network and install checks report ERROR and return before any message is built.
		if (!DeviceUtils.isNetworkAvailable(ConfigManager.getInstance().getContext())) {
			super.makeToast("网络不给力呀！请检查网络后重试！");
			callback.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR));
			return;
		}

		if (!api.isWXAppInstalled()) {
			super.makeToast("请安装微信客户端");
			callback.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR));
			return;
		}

		// Type and scene are fixed here, so this path always sends text to a chat session.
		WeixinMsg msg = new WeixinMsg();

		msg.msgType = WeixinMessage.TYPE_TEXT;
		msg.shareType = WeixinMessage.SCENE_SESSION;

		// 获取文案
		String weixinMsg = "";
		try {
			// The callback gets OK once the template yields weixin_msg, before the share is sent.
			// On any failure it gets ERROR and the text stays empty, which sendTextToWeixin then
			// drops.
			String data = getServerWeixinMsgTemplate();
			JsonParser json = new JsonParser();
			JsonObject jobj = (JsonObject) json
					.parse(new StringReader(data));
			weixinMsg = jobj.get("weixin_msg").getAsString();
			callback.onHandlePluginResult(new PluginResult(PluginResult.Status.OK));
		} catch (Exception e) {
			callback.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR));
			e.printStackTrace();
		}
		msg.text = weixinMsg;
		msg.description = weixinMsg;

		// Reports an action event whose id depends on the share scene.
		if (msg.shareType == WeixinMessage.SCENE_SESSION) {
			CalbeDexAPI.onActionReportEvent(160060);
		} else {
			CalbeDexAPI.onActionReportEvent(160059);
		}

		if (msg.msgType == -1) {
			throw new RuntimeException("please set msgType!");
		}

		if (msg.msgType == WeixinMessage.TYPE_TEXT) {
			sendTextToWeixin(msg);
		} else if (msg.msgType == WeixinMessage.TYPE_IMAGE) {
			sendImageToWeixin(msg);
		} else if (msg.msgType == 3) {
			sendWebpageUrlToWeixin(msg);
		} else {
			throw new RuntimeException("invalid msgType!");
		}

		// After the send, asks the server for its time asynchronously; ServerTimeListener receives
		// this plugin to handle the reply.
		RequestManager.request("GET", "get_server_time", null, 0, null, new ServerTimeListener(this));
	}

	/**
	 * 广播已领取的微信分享奖励份数
	 */
	final void sendRewardsGotBroadcast(int rewards) {
		Logger.info("weixin", "发送微信份数：" + rewards);
		// The action is the package name plus .REWARDS.ACTION, and setPackage limits delivery to
		// this app.
		Intent rewardsBroadcast = new Intent(
				ConfigManager.getInstance().getContext().getPackageName() + ".REWARDS.ACTION");
		rewardsBroadcast.setPackage(ConfigManager.getInstance().getContext().getPackageName());
		Bundle data = new Bundle();
		data.putInt("data", rewards);
		data.putInt("type", 1);
		data.putLong("time", System.currentTimeMillis());
		// The app key is added only so signBundle covers it, then removed, so receivers get data,
		// type, time and sign but not the key.
		data.putString("key",
				DeviceUtils.getAppKey(ConfigManager.getInstance().getContext()));
		String sign = WeixinSigner.signBundle(data);
		data.remove("key");
		data.putString("sign", sign);
		rewardsBroadcast.putExtras(data);
		ConfigManager.getInstance().getContext().sendBroadcast(rewardsBroadcast);
	}

	@Override
	public void sendWeixinMessage(HashMap<String, Object> data) {
		if (!api.isWXAppInstalled()) {
			super.makeToast("请安装微信客户端");
			return;
		}

		if (data == null) {
			Logger.warn("WeixinPlugin", "data is null");
			return;
		}

		WeixinMsg msg = new WeixinMsg();
		// Unboxing casts: a missing msg_type or share_type throws NullPointerException, and a
		// value of another type throws ClassCastException.
		msg.msgType = (Integer) data.get("msg_type");
		msg.shareType = (Integer) data.get("share_type");
		msg.title = (String) data.get("title");
		msg.description = (String) data.get("desc");
		msg.text = (String) data.get("text");
		msg.imageBytes = (byte[]) data.get("imageBYTE");
		msg.webUrl = (String) data.get("web_url");
		Logger.info("WeixinPlugin", "WeixinMsg:" + msg.toString());

		// Validation runs before the event is reported, so an oversized title or description
		// throws without reporting.
		if (msg.title != null && msg.title.length() > MAX_TITLE_LENGTH) {
			throw new RuntimeException("msgTitle length can not bigger than "
					+ MAX_TITLE_LENGTH + "bytes");
		}

		if (msg.description != null
				&& msg.description.length() > MAX_DESCRIPTION_LENGTH) {
			throw new RuntimeException(
					"msgDescription length can not bigger than "
							+ MAX_DESCRIPTION_LENGTH + "bytes");
		}

		if (msg.shareType == WeixinMessage.SCENE_SESSION) {
			CalbeDexAPI.onActionReportEvent(160060);
		} else {
			CalbeDexAPI.onActionReportEvent(160059);
		}

		// A timeline share on an older client is stopped with a toast after the event has already
		// been reported.
		int currentVersion = api.getWXAppSupportAPI();
		Logger.info("WeixinPlugin", "sendWeixinMessage Weixin currentVersion "
				+ currentVersion + ",TIMELINE_SUPPORTED_VERSION "
				+ TIMELINE_SUPPORTED_VERSION);
		// 微信版本太低，不支持分享到朋友圈
		if (msg.shareType == WeixinMessage.SCENE_TIMELINE
				&& currentVersion < TIMELINE_SUPPORTED_VERSION) {
			super.makeToast("微信版本太低，不支持分享到朋友圈");
			return;
		}

		if (msg.msgType == -1) {
			throw new RuntimeException("please set msgType!");
		}

		// Dispatch: 1 is text, 2 is image and 3 is webpage; any other value throws.
		if (msg.msgType == WeixinMessage.TYPE_TEXT) {
			sendTextToWeixin(msg);
		} else if (msg.msgType == WeixinMessage.TYPE_IMAGE) {
			sendImageToWeixin(msg);
		} else if (msg.msgType == 3) {
			sendWebpageUrlToWeixin(msg);
		} else {
			throw new RuntimeException("invalid msgType!");
		}
	}

	@Override
	protected void onInitialize(Context context) {
		Logger.info("WeixinPlugin", "onInitialize");
		this.context = context;
		// A later instance reuses the static api created by the first and only refreshes context
		// and userInterface.
		if (!registered) {
			registerToWeixin(context);
			registered = true;
		}
		PluginManager pluginMgr = PluginManager.getInstance(this.context);
		userInterface = (UserInterface) pluginMgr.getPlugin("user");
	}

	/**
	 * Creates the process-wide api from the configured weixin_app_id and registers that id with
	 * the Weixin client.
	 */
	private void registerToWeixin(Context context) {
		String appId = ConfigManager.getInstance().getString("weixin_app_id");
		Logger.info("WeixinPlugin", "registerToWeixin weixin_app_id: " + appId);
		api = WXAPIFactory.createWXAPI(context, appId);
		if (api != null) {
			api.registerApp(appId);
		}
	}

	private void sendTextToWeixin(WeixinMsg wxMsg) {
		Logger.info("WeixinPlugin", "sendTextToWeixin begin");
		// Null or empty text is logged and dropped without a callback; text over MAX_TEXT_LENGTH
		// throws.
		if (wxMsg.text == null || wxMsg.text.length() == 0) {
			Log.e(LOG_TAG, "invalid fieldText");
			return;
		}

		if (wxMsg.text.length() > MAX_TEXT_LENGTH) {
			throw new RuntimeException("fieldText length can not bigger than "
					+ MAX_TEXT_LENGTH + "bytes");
		}

		WXTextObject textObj = new WXTextObject();
		textObj.text = wxMsg.text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;

		msg.description = wxMsg.description;
		msg.title = wxMsg.title;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;

		// Any shareType other than SCENE_SESSION, including -1, goes to the timeline, here and in
		// the other helpers.
		if (wxMsg.shareType == WeixinMessage.SCENE_SESSION) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		api.sendReq(req);
		Logger.info("WeixinPlugin", "sendTextToWeixin success");
	}

	private void sendImageToWeixin(WeixinMsg wxMsg) {
		Logger.info("WeixinPlugin", "sendImageToWeixin begin");
		if (wxMsg.imageBytes == null || wxMsg.imageBytes.length == 0) {
			Log.e(LOG_TAG, "invalid fieldImage");
			return;
		}
		byte[] image = wxMsg.imageBytes;
		Log.i(LOG_TAG, "image.length:" + image.length);
		WXImageObject imgObj = new WXImageObject(image);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		// 缩略图不能超过32K
		if (wxMsg.shareType == WeixinMessage.SCENE_TIMELINE && isWeixinTimelineSupported()) {
			msg.thumbData = null;
		} else {
			Bitmap bitmap;
			if (image == null) {
				bitmap = null;
			} else {
				// Undecodable bytes give a null bitmap, which carries through to a null thumbnail.
				bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(image), null, null);
			}
			long begin = System.currentTimeMillis();
			Logger.info("WeixinPlugin", "compressImage thumb begin " + begin);
			byte[] jpeg;
			if (bitmap == null) {
				jpeg = null;
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Re-encodes to JPEG at quality 100, so the bounds read and the downsampling below
				// work on JPEG data whatever the input format.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				jpeg = out.toByteArray();
			}
			byte[] thumb;
			if (jpeg == null) {
				thumb = null;
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// A bounds-only decode fills outWidth and outHeight without allocating pixels; on
				// failure they are -1 and no thumbnail is made.
				BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
				options.inJustDecodeBounds = false;
				int width = options.outWidth;
				int height = options.outHeight;
				if (width != -1 && height != -1) {
					// 按长边缩小到约480像素
					int sampleSize;
					// The longer side is divided by 480 and truncated: 2000x1000 gives 2000/480 =
					// 4.16, so 4, and decodes at 500x250. Square or small images keep 1.
					if (width > height && width > 480.0F) {
						sampleSize = (int) (options.outWidth / 480.0F);
					} else if (width < height && height > 480.0F) {
						sampleSize = (int) (options.outHeight / 480.0F);
					} else {
						sampleSize = 1;
					}
					options.inSampleSize = sampleSize <= 0 ? 1 : sampleSize;
					Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					scaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
					// ImageCompressor.compress gets a 32 KB target; the check below drops the
					// thumbnail if the output is still over 32*1024 bytes.
					thumb = ImageCompressor.compress(out.toByteArray(), 32 * 1024);
				} else {
					thumb = null;
				}
			}
			long end = System.currentTimeMillis();
			Logger.info("WeixinPlugin", "compressImage thumb end " + end + ", consume "
					+ (end - begin) + "ms");
			if (thumb != null && thumb.length > 32 * 1024) {
				msg.thumbData = null;
			} else {
				msg.thumbData = thumb;
			}
		}
		msg.description = wxMsg.description;
		msg.title = wxMsg.title;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;

		if (wxMsg.shareType == WeixinMessage.SCENE_SESSION) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		api.sendReq(req);
		Logger.info("WeixinPlugin", "sendImageToWeixin success");
	}

	private void sendWebpageUrlToWeixin(WeixinMsg wxMsg) {
		Logger.info("WeixinPlugin", "sendWebpageUrlToWeixin begin");
		// Only a null URL is rejected; an empty string is sent as is.
		if (wxMsg.webUrl == null) {
			Log.e(LOG_TAG, "invalid fieldWebUrl");
			return;
		}

		WXWebpageObject webpageObj = new WXWebpageObject();
		webpageObj.webpageUrl = wxMsg.webUrl;

		WXMediaMessage msg = new WXMediaMessage(webpageObj);
		msg.title = wxMsg.title;
		msg.description = wxMsg.description;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;

		if (wxMsg.shareType == WeixinMessage.SCENE_SESSION) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		api.sendReq(req);
		Logger.info("WeixinPlugin", "sendWebpageUrlToWeixin success");
	}

	/**
	 * Appends the millisecond clock to the type, as in "img" plus millis. Two requests of the same
	 * type in one millisecond get the same id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Queries the client on each call; requires onInitialize to have set api.
	 */
	@Override
	public boolean isWeixinTimelineSupported() {
		int currentVersion = api.getWXAppSupportAPI();
		if (currentVersion >= TIMELINE_SUPPORTED_VERSION) {
			return true;
		}
		return false;
	}

	/**
	 * TYPE_TEXT 1 and TYPE_IMAGE 2 pair with the literal 3 used for webpages in the dispatch;
	 * SCENE_SESSION 2 selects a chat and anything else the timeline.
	 */
	public static final class WeixinMessage {
		public int msgType = -1;
		public int shareType = -1;
		public String title;
		public String description;
		public String text;
		public Bitmap thumbBitmap;

		public static final int TYPE_TEXT = 1;
		public static final int TYPE_IMAGE = 2;

		public static final int SCENE_TIMELINE = 1;
		public static final int SCENE_SESSION = 2;
	}

}
