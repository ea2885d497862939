/*
 * Runs a social login inside an Android app and reports its outcome through a result handler.
 * login and getSnsToken store the calling activity, extra info and handler in fields. They show a
 * loading indicator and hand a login request to a thread-pool task; getSnsToken skips that request
 * when a token and open id are already saved. The web view clients read each URL the login page
 * navigates to, pull out the open id and access token, and either load the server redirect or
 * report a result. Every result carries the stored extra info, so a new call replaces the state of
 * one still in progress.
 */
package com.dornero.android.user.qq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbedex.track.CalbeDexAPI;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.leisure.interfaces.LoginAbstract;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;
import com.s1.lib.util.Logger;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQPlugin extends LoginAbstract {

	private static final String TAG = "QQPlugin";
	// 成功登陆的回调。
	private static final String CALLBACK_URL_PREFIX = "auth://tauth.qq.com/tencentsns/callback";
	/**
	 * Prefix of the server's final answer URL, which LoginWebViewClient splits on '|' into the
	 * prefix and a URL-encoded JSON body.
	 */
	private static final String SKYNET_SNS_URL = "skynet://sns/tencent";
	/**
	 * Built once when the class loads. A later change to ServerConfig.snsUrl does not reach it.
	 */
	private static String REDIRECT_URI = ServerConfig.snsUrl + "tencent/social_login_callback";
	/**
	 * Set in onInitialize and read for display strings by LoginDialog and both web view clients,
	 * so initialization must come before any of them is used.
	 */
	UserInterface userInterface;

	@Override
	protected void onInitialize(Context context) {
		userInterface = (UserInterface) PluginManager.getInstance(null).getPlugin("user");
		// Reports action event 1012 each time the plugin initializes.
		CalbeDexAPI.onActionReportEvent(1012);
	}

	Dialog loadingDialog;
	/**
	 * Activity of the most recent login or getSnsToken call.
	 */
	Activity activity;
	/**
	 * Caller's customInfo, echoed back as extra_info in every OK, CANCEL and ERROR result.
	 */
	String pendingExtraInfo;
	PluginResultHandler pluginHandler;
	List<Dialog> dialogs = new ArrayList<Dialog>();

	@Override
	public void login(Activity activity, String customInfo, PluginResultHandler pluginHandler) {
		if (ServerConfig.verbose) {
			Logger.debug(TAG, "activity " + activity + "extraInfo " + customInfo + "handler " + pluginHandler);
		}
		// These fields are stored before any work starts because every callback path reads them to
		// build its result.
		this.activity = activity;
		pendingExtraInfo = customInfo;
		this.pluginHandler = pluginHandler;
		// showLoadingBar does nothing for a null activity, but the request below still runs.
		showLoadingBar(this.activity);
		// The request runs off the calling thread; LoginCallback receives this plugin to report
		// back through.
		snsSocialLogin("cc", "4", "qq", "qq", ConfigManager.getInstance().getUuid(), true, new LoginCallback(this));
	}

	@Override
	public void getSnsToken(Activity activity, String customInfo, PluginResultHandler pluginHandler) {
		if (ServerConfig.verbose) {
			Logger.debug(TAG, "getSnsToken activity " + activity + "extraInfo " + customInfo + "handler " + pluginHandler);
		}
		this.activity = activity;
		pendingExtraInfo = customInfo;
		this.pluginHandler = pluginHandler;

		String[] verifiers = getVerifiers();
		// A cached pair needs both values; if either is missing, a full login runs with
		// SnsTokenCallback instead of LoginCallback.
		if (verifiers[0] == null || verifiers[1] == null) {
			showLoadingBar(activity);
			snsSocialLogin("cc", "4", "qq", "qq", ConfigManager.getInstance().getUuid(), true, new SnsTokenCallback(this));
		} else {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("access_token", verifiers[0]);
			data.put("open_id", verifiers[1]);
			data.put("extra_info", pendingExtraInfo);
			PluginResult result = new PluginResult(PluginResult.Status.OK, data);
			// The cached result has the same keys as the one onGetQQAccessToken builds, so callers
			// get the same shape from either path.
			post(new TokenResultRunnable(this, result));
		}

	}

	@Override
	public void clearSnsToken() {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("sns_token", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Writing null for a key removes it, so getVerifiers then returns null for both and the
		// next getSnsToken falls back to a full login.
		editor.putString("qq_token", null);
		editor.putString("qq_open_id", null);
		// commit writes before returning, so a getSnsToken call made right after sees the cleared
		// values.
		editor.commit();
	}

	private void snsSocialLogin(String appKey, String provider, String userId, String channel, String deviceId, boolean newAddress, RequestCallback cb) {
		// SnsLoginTask takes the arguments as appKey, deviceId, channel, userId, provider, which
		// differs from this method's parameter order; keep that mapping when changing either
		// signature.
		ThreadPool.getExecutor().execute(new SnsLoginTask(this, appKey, deviceId, channel, userId, provider, cb));
	}

	/**
	 * Exceptions from dismiss are printed and swallowed so the error path still goes on to report
	 * its result.
	 */
	private void dismissDialog() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the loading dialog the same way dismissDialog does, then delivers CANCEL straight
	 * to the handler on the calling thread instead of through post.
	 */
	final void onCancelLogin() {
		if (ServerConfig.verbose) {
			Logger.debug(TAG, "onCancelLogin");
		}

		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("extra_info", pendingExtraInfo);
		PluginResult result = new PluginResult(PluginResult.Status.CANCEL, data);
		if (pluginHandler != null) {
			pluginHandler.onHandlePluginResult(result);
		}
		return;
	}

	/**
	 * Shows the message as a toast before dismissing the dialog and handing an ERROR result to the
	 * handler.
	 */
	private void onLoginError(String errorMessage) {
		if (ServerConfig.verbose) {
			Logger.debug(TAG, "onLoginError " + errorMessage);
		}
		showToast(errorMessage);

		dismissDialog();

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("extra_info", pendingExtraInfo);
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, data);
		if (pluginHandler != null) {
			pluginHandler.onHandlePluginResult(result);
		}
		return;
	}

	/**
	 * Saves the QQ access token with the open id for later getSnsToken calls, while the result
	 * itself carries the server's token_key and token_secret.
	 */
	private void onGetLedouToken(String token, String secret, String openid, String snsToken) {
		if (ServerConfig.verbose) {
			Logger.debug(TAG, "onGetLedouToken token " + token + "secret " + secret + "openid " + openid);
		}

		// If the callback URL had no access_token, snsToken is null here and saving it removes the
		// stored token.
		saveSnsToken(snsToken, openid);

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("token_key", token);
		data.put("token_secret", secret);
		data.put("extra_info", pendingExtraInfo);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		// Delivery goes through post, unlike the cancel and error paths, which call the handler
		// directly.
		super.post(new LedouTokenTask(this, result));
	}

	private void onGetQQAccessToken(String accessToken, String openid) {
		if (ServerConfig.verbose) {
			Logger.debug(TAG, "onGetQQAccessToken accessToken " + accessToken + "openid " + openid);
		}
		saveSnsToken(accessToken, openid);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("access_token", accessToken);
		data.put("open_id", openid);
		data.put("extra_info", pendingExtraInfo);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		super.post(new QQTokenTask(this, result));
	}

	private void showToast(String errorMessage) {
		super.makeToast(errorMessage);
	}

	private void saveSnsToken(String token, String openId) {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("sns_token", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("qq_token", token);
		editor.putString("qq_open_id", openId);
		editor.commit();
	}

	/**
	 * Index 0 holds the stored token and index 1 the open id; either is null when absent.
	 */
	private String[] getVerifiers() {
		String[] verifiers = new String[2];
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("sns_token", Context.MODE_PRIVATE);
		verifiers[0] = preferences.getString("qq_token", null);
		verifiers[1] = preferences.getString("qq_open_id", null);
		return verifiers;
	}

	/**
	 * Shows page-load progress in a text view and hides it once loading completes.
	 */
	private final class ProgressWebChromeClient extends WebChromeClient {

		private String format;

		private TextView textView;


		public ProgressWebChromeClient(View textView, String format) {
			this.textView = (TextView) textView;
			this.format = format;
		}

		@Override
		public final void onProgressChanged(WebView view, int progress) {
			try {
				// The percentage text fills the format: with format "Loading %s" and progress 42
				// this gives "Loading 42%"; a null or unusable format drops to the plain "42%".
				textView.setText(String.format(format, progress + "%"));
			} catch (Exception e) {
				textView.setText(progress + "%");
			}

			// Nothing here makes the view visible again, so it stays hidden after the first load
			// reaches 100.
			if (progress >= 100) {
				textView.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, progress);
		}
	}

	/**
	 * Full-screen dialog with a title bar on top and, below it, a scroll view holding the web view
	 * and progress text; it starts loading the given URL during construction.
	 */
	final class LoginDialog extends Dialog {
		private Context context;
		/**
		 * Id given to the title container so the scroll view can be laid out below it.
		 */
		private final static int CONTENT_VIEW_ID = 300000;
		private RelativeLayout rootLayout;
		private RelativeLayout titleContainer;
		private WebView webView;
		private TextView progressView;
		private String loadingText;
		private RelativeLayout contentContainer;
		private WebViewClient webViewClient;

		public LoginDialog(Context context, String url, WebViewClient webViewClient) {
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			this.context = context;
			this.webViewClient = webViewClient;
			// Format string for the progress text; the constructor and ProgressWebChromeClient
			// both fill it with a percentage.
			loadingText = userInterface.getString("chat_qq_progress");

			rootLayout = new RelativeLayout(context);
			setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// Create the title container and add it to the root layout
			titleContainer = new RelativeLayout(context);
			titleContainer.setId(CONTENT_VIEW_ID);
			rootLayout.addView(titleContainer);

			ScrollView scrollView = new ScrollView(context);
			scrollView.setBackgroundColor(Color.WHITE);

			RelativeLayout.LayoutParams paramsScroll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// This rule only resolves because the title container received CONTENT_VIEW_ID before
			// being added.
			paramsScroll.addRule(RelativeLayout.BELOW, CONTENT_VIEW_ID);
			rootLayout.addView(scrollView, paramsScroll);

			contentContainer = new RelativeLayout(context);
			scrollView.addView(contentContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			TitleBarView titleBarView = new TitleBarView(context, userInterface);
			titleBarView.setTitle(userInterface.getString("chat_title_qq_login"));
			titleBarView.setBackButtonVisible(true);
			titleBarView.setCloseButtonVisible(false);
			// The back listener receives this dialog.
			titleBarView.setOnBackListener(new DialogBackListener(this));
			titleContainer.addView(titleBarView);

			// webView 的LayoutParams
			webView = new WebView(context);
			RelativeLayout.LayoutParams paramsWebView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsWebView.addRule(RelativeLayout.BELOW, 140);
			contentContainer.addView(webView, paramsWebView);

			// progressView 的LayoutParams
			progressView = new TextView(context);
			progressView.setTextColor(Color.BLACK);
			progressView.setTextSize(17);
			// Same fallback as ProgressWebChromeClient: a format that fails leaves just "0%".
			try {
				progressView.setText(String.format(loadingText, "0%"));
			} catch (Exception e) {
				e.printStackTrace();
				progressView.setText("0%");
			}
			RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The progress text is added last with no layout rule, so it sits at the container's
			// top, drawn over the web view until it is hidden.
			contentContainer.addView(progressView, paramsTextView);

			WebView.enablePlatformNotifications();
			webView.setFocusable(true);
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			// The client passed in decides the flow: LoginWebViewClient for login,
			// TokenWebViewClient for getSnsToken.
			webView.setWebViewClient(webViewClient);

			ProgressWebChromeClient webChromeClient = new ProgressWebChromeClient(progressView, loadingText);
			webView.setWebChromeClient(webChromeClient);
			// Loading starts only after both clients are attached, so the first navigation and
			// progress events reach them.
			webView.loadUrl(url);
		}

		/**
		 * Rebuilds the root, title container and scroll view as the constructor does, replacing
		 * rootLayout and the content view when called.
		 */
		private void initLayout() {
			rootLayout = new RelativeLayout(context);
			setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			titleContainer = new RelativeLayout(context);
			titleContainer.setId(CONTENT_VIEW_ID);
			rootLayout.addView(titleContainer);

			ScrollView scrollView = new ScrollView(context);
			scrollView.setBackgroundColor(Color.WHITE);

			RelativeLayout.LayoutParams paramsScroll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			paramsScroll.addRule(RelativeLayout.BELOW, CONTENT_VIEW_ID);
			rootLayout.addView(scrollView, paramsScroll);

			contentContainer = new RelativeLayout(context);
			scrollView.addView(contentContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		private void initTitleBar() {
			TitleBarView titleBarView = new TitleBarView(context, userInterface);
			titleBarView.setTitle(userInterface.getString("chat_title_qq_login"));
			titleBarView.setBackButtonVisible(true);
			titleBarView.setCloseButtonVisible(false);
			titleBarView.setOnBackListener(new DialogBackListener(this));
			titleContainer.addView(titleBarView);
		}

		/**
		 * Repeats the constructor's web view and progress text setup into contentContainer.
		 */
		private void initContentViews() {
			webView = new WebView(context);
			RelativeLayout.LayoutParams paramsWebView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsWebView.addRule(RelativeLayout.BELOW, 140);
			contentContainer.addView(webView, paramsWebView);

			progressView = new TextView(context);
			progressView.setTextColor(Color.BLACK);
			progressView.setTextSize(17);
			try {
				progressView.setText(String.format(loadingText, "0%"));
			} catch (Exception e) {
				e.printStackTrace();
				progressView.setText("0%");
			}
			RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			contentContainer.addView(progressView, paramsTextView);
		}

		private void initWebView() {
			WebView.enablePlatformNotifications();
			webView.setFocusable(true);
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.setWebViewClient(webViewClient);

			ProgressWebChromeClient webChromeClient = new ProgressWebChromeClient(progressView, loadingText);
			webView.setWebChromeClient(webChromeClient);
		}

	}

	/**
	 * Login flow client; openId and accessToken persist across navigations, so the open id may
	 * come from an earlier URL than the callback.
	 */
	final class LoginWebViewClient extends WebViewClient {
		private String openId;
		private String accessToken;

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = true;
			// For "...&openid=ABC&x=1", openIdPart is "openid=ABC&x=1", the '&' is at 10, and
			// substring(7, 10) yields "ABC".
			if (url != null && url.contains("openid=")) {
				int index = url.indexOf("openid=");
				String openIdPart = url.substring(index);
				index = openIdPart.indexOf("&");
				openId = openIdPart.substring(7, index == -1 ? openIdPart.length() : index);
			}

			if (url != null && url.startsWith(CALLBACK_URL_PREFIX)) {
				int index = url.indexOf("access_token=");
				if (-1 != index) {
					String tokenPart = url.substring(index);
					index = tokenPart.indexOf("&");
					// "access_token=" is 13 characters: for "access_token=T1&y" this gives
					// substring(13, 15) = "T1"; a token that ends the URL runs to its end.
					accessToken = tokenPart.substring(13, index == -1 ? tokenPart.length() : index);
				}
				// The callback is sent on to the server redirect; removing every '#' puts the
				// fragment's parameters into the URL the server receives.
				url = url.replace(CALLBACK_URL_PREFIX, REDIRECT_URI);
				url = url.replace("#", "");
				view.loadUrl(url);
			} else if (url != null && url.startsWith(SKYNET_SNS_URL)) {
				String params[] = url.split("\\|");
				// The answer must split into exactly two parts around '|'; anything else becomes a
				// generic service failure.
				if (params == null || params.length != 2) {
					onLoginError(userInterface.getString("chat_login_fail") + ", " + userInterface.getString("chat_service_error"));
				} else {
					try {
						// Success is chosen when "ok" appears anywhere in the whole URL, encoded
						// JSON included.
						if (url.contains("ok")) {
							JSONObject jsonObject = new JSONObject(URLDecoder.decode(params[1]));
							String tokenKey = jsonObject.getString("token_key");
							String tokenSecret = jsonObject.getString("token_secret");
							// openId and accessToken come from earlier navigations and are null if
							// none carried them.
							onGetLedouToken(tokenKey, tokenSecret, openId, accessToken);
						} else {
							JSONObject jsonObject = new JSONObject(URLDecoder.decode(params[1]));
							String errorMsg = jsonObject.getString("msg");
							errorMsg = errorMsg.replace("/u", "\\u");
							errorMsg = MessageDecoder.decode(errorMsg);
							onLoginError(userInterface.getString("chat_login_fail") + "， " + errorMsg);
						}
					} catch (JSONException e) {
						onLoginError(userInterface.getString("chat_login_fail") + "， " + userInterface.getString("chat_service_error"));
						e.printStackTrace();
					}
				}
			} else {
				// Other URLs get the base class's default handling, which lets the web view load
				// them itself.
				shouldOverride = super.shouldOverrideUrlLoading(view, url);
			}
			// Returning true keeps the web view from loading callback and answer URLs itself; the
			// callback branch loads its rewritten URL explicitly.
			return shouldOverride;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any page-load error ends the flow with a toast and an ERROR result.
			onLoginError(userInterface.getString("chat_conn_fail") + ", " + description);
		}

		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancels the load on any certificate error; no result is reported from here.
			handler.cancel();
		}
	}

	/**
	 * getSnsToken flow client: it reports the QQ access token from the callback directly, without
	 * a server round trip.
	 */
	final class TokenWebViewClient extends WebViewClient {
		private String openId;

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = true;
			if (url != null && url.contains("openid=")) {
				int index = url.indexOf("openid=");
				String openIdPart = url.substring(index);
				index = openIdPart.indexOf("&");
				openId = openIdPart.substring(7, index == -1 ? openIdPart.length() : index);
			}

			if (url != null && url.startsWith(CALLBACK_URL_PREFIX)) {
				int index = url.indexOf("access_token=");
				// A callback without access_token still returns true, but no result is reported.
				if (-1 != index) {
					url = url.substring(index);
					index = url.indexOf("&");
					// Same 13-character offset as in LoginWebViewClient, applied to the reused url
					// variable.
					String accessToken = url.substring(13, index == -1 ? url.length() : index);
					// openId is null here if no earlier URL carried an openid parameter.
					onGetQQAccessToken(accessToken, openId);
				}
			} else {
				shouldOverride = super.shouldOverrideUrlLoading(view, url);
			}
			return shouldOverride;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			onLoginError(userInterface.getString("chat_conn_fail") + ", " + description);
		}

		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}
	}

	/**
	 * The loading indicator is shown through post and only when an activity is given.
	 */
	public void showLoadingBar(Activity activity) {
		if (activity != null) {
			post(new ShowLoadingTask(this, activity));
		}
	}

	/**
	 * Unlike showLoadingBar, this posts its task without any check.
	 */
	public void closeLoadingBar() {
		post(new CloseLoadingTask(this));
	}
}
