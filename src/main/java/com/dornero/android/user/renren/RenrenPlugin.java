/*
 * Drives a Renren account login for Android. login stores the caller's activity, extra info and
 * result handler, then opens a fullscreen native username/password form. Submitting the form
 * checks the fields, shows a loading bar and runs a SocialLoginTask on the shared thread pool with
 * the channel id and uuid from ConfigManager. getSnsToken instead shows the loading bar and runs a
 * TokenFetchTask whose result reaches a SnsTokenCallback through a TokenResultCallback.
 * WebLoginDialog builds a fullscreen web page with a progress line above it. onInitialize must run
 * first, because every dialog reads strings and drawables from userInterface, and login must
 * create uiHelper before any form is built.
 */
package com.dornero.android.user.renren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbedex.track.CalbeDexAPI;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.leisure.interfaces.LoginAbstract;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;
import com.s1.lib.util.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Login plugin whose entry points all share the mutable fields below, so each call to login or
 * getSnsToken overwrites the activity, extra info and handler of the previous one.
 */
public class RenrenPlugin extends LoginAbstract {
	/**
	 * 初始化时上报的事件常数
	 */
	public static int reportEventId = 1013;
	private static final int maxRetries = 4;

	/**
	 * Callback carrying a success flag, a message and a typed result; readyDataForShowPanel takes
	 * one with a String result.
	 */
	public static interface LoginCallback<T> {
		public void onResult(boolean isSuccess, String message, T result);
	}

	public static interface ResultCallback<T> {
		public void onResult(T result);
	}

	/**
	 * Looked up from the plugin manager under "user" in onInitialize; null until then, and every
	 * dialog needs it for strings, drawables and toasts.
	 */
	UserInterface userInterface;
	PluginResultHandler loginHandler;
	private static final String SUCCESS_STATUS = "success";
	/**
	 * Kept so renrenLoginAction can show the loading bar and initForm can create its views on this
	 * activity.
	 */
	Activity activity = null;
	Dialog loginDialog = null;
	String extraInfo = null;
	/**
	 * Created per login call; LoginFormDialog reads it while building, so a form built without a
	 * prior login would have no helper.
	 */
	private UiStyleHelper uiHelper;

	List<Dialog> dialogs = new ArrayList<Dialog>();

	@Override
	protected void onInitialize(Context context) {
		// Resolved once at initialization, not per login, so later calls reuse the same user
		// plugin instance.
		userInterface = (UserInterface) PluginManager.getInstance(context).getPlugin("user");
		CalbeDexAPI.onActionReportEvent(reportEventId);
	}

	@Override
	public void login(Activity activity, String extraInfo, PluginResultHandler handler) {
		// The fields are set before the dialog is built because the dialog's init methods read
		// activity and uiHelper during construction.
		this.activity = activity;
		this.extraInfo = extraInfo;
		loginHandler = handler;
		uiHelper = new UiStyleHelper(activity, userInterface);

		loginDialog = new LoginFormDialog(activity);
		// Cancelling the form, for example with the back key, is routed to LoginCancelListener
		// with this plugin.
		loginDialog.setOnCancelListener(new LoginCancelListener(this));
		loginDialog.show();
	}

	@Override
	public void getSnsToken(Activity activity, String extraInfo, PluginResultHandler handler) {
		this.activity = activity;
		this.extraInfo = extraInfo;
		loginHandler = handler;
		// Unlike login, no form is shown here and uiHelper is not created; the token is fetched
		// straight away.
		readyDataForShowPanel(activity, new SnsTokenCallback(this));
	}

	public void showLoadingBar(final Activity activity) {
		// A null activity makes this a silent no-op, so callers may pass the stored field before
		// login has set it.
		if (activity == null) {
			return;
		}
		// The work is posted rather than run inline, so the bar is shown through post even when
		// called from a pool thread.
		post(new ShowLoadingTask(this, activity));
	}

	public void closeLoadingBar() {
		// Has no activity check, so it can be posted even when no bar was shown.
		post(new CloseLoadingTask(this));

	}

	/**
	 * 获取授权信息
	 * 
	 * @param activity
	 * @param callBack
	 */
	private void readyDataForShowPanel(final Activity activity, final LoginCallback<String> callBack) {
		// The loading bar is shown before the background fetch starts, so it is already up when
		// the task finishes.
		showLoadingBar(activity);
		TokenResultCallback tmpCallback = new TokenResultCallback(this, callBack);
		// The fetch runs on the shared executor with a null first argument and the wrapped
		// callback, keeping network work off the calling thread.
		ThreadPool.getExecutor().execute(new TokenFetchTask(null, tmpCallback, this));
	}

	/**
	 * 通知服务器目前账号验证与登陆
	 */
	private void snsSocialLogin(final String channelId, final String type, final String username, final String password, final String uuid,
	        final boolean needRequestNewAddress, final RequestCallback cb) {
		// The fields are passed in the task's order: channel id, uuid, password, username, type,
		// callback.
		ThreadPool.getExecutor().execute(new SocialLoginTask(this, channelId, uuid, password, username, type, cb));
	}

	protected void onGetAccountSuccess() {
		// Before the first login the dialog is null, so the check lets this run safely in that
		// state.
		if (loginDialog != null) {
			loginDialog.dismiss();
		}
	}

	/**
	 * 网页登陆窗口
	 */
	final class WebLoginDialog extends Dialog {
		private static final int TITLE_BAR_ID = 10010;
		private static final int CONTENT_ID = 10100;
		private static final int PROGRESS_ID = 140;
		private static final int WEB_ID = 142;
		private RelativeLayout scrollContent = null;
		private RelativeLayout webContainer = null;
		TextView progressText = null;
		WebView webView = null;
		String url = "";
		String progressFormat = null;
		private RelativeLayout rootLayout = null;
		Context context;
		ResultCallback<String> resultCallback = null;

		@Override
		protected final void onStop() {
			super.onStop();
		}

		/**
		 * The init calls depend on their order: the navigation bar needs rootLayout and
		 * scrollContent, the progress line needs webContainer from the bar step, and the web view
		 * is placed below the progress line.
		 */
		public WebLoginDialog(Context context, String url, ResultCallback<String> callback) {
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			this.resultCallback = callback;
			this.context = context;
			initRootLayout();
			initNavigationBar();
			initProgressText();
			initWebView();
			initWebChromeClient();
			initWebViewClient();
			// Loads the constructor's url argument; the url field keeps its empty initial value.
			webView.loadUrl(url);
		}

		private void initRootLayout() {
			rootLayout = new RelativeLayout(context);
			setContentView(rootLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			ScrollView scrollView = new ScrollView(context);
			scrollView.setBackgroundColor(Color.WHITE);
			LayoutParams scrollLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// RelativeLayout resolves rules at layout time, so the navigation bar can be added after
			// this view.
			scrollLayoutParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
			rootLayout.addView(scrollView, scrollLayoutParams);
			scrollContent = new RelativeLayout(context);
			scrollView.addView(scrollContent, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		private void initNavigationBar() {
			NavigationBarView navigationBar = new NavigationBarView(context, userInterface);
			navigationBar.setTitleText(userInterface.getString("chat_title_renren_login"));
			navigationBar.setLeftButtonVisible(true);
			navigationBar.setRightButtonVisible(false);
			navigationBar.setOnLeftButtonClickListener(new WebLoginBackListener(this));
			navigationBar.setId(TITLE_BAR_ID);
			rootLayout.addView(navigationBar);

			RelativeLayout newLoginFormLayout = new RelativeLayout(context);
			newLoginFormLayout.setId(CONTENT_ID);
			// The progress line and the web view are both added to this container.
			this.webContainer = newLoginFormLayout;
			LayoutParams formLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			formLayoutParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
			scrollContent.addView(newLoginFormLayout, formLayoutParams);
		}

		private void initProgressText() {
			progressText = new TextView(context);
			progressText.setId(PROGRESS_ID);
			progressText.setTextColor(Color.BLACK);
			progressText.setTextSize(17);
			// The format string comes from resources; it is filled with the percentage text, e.g.
			// "0%" at start.
			progressFormat = userInterface.getString("chat_sina_progress");

			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			try {
				// If the resource is not a usable format string, String.format throws and the bare
				// "0%" is shown instead.
				progressText.setText(String.format(progressFormat, "0%"));
			} catch (Exception e) {
				e.printStackTrace();
				progressText.setText("0%");
			}
			webContainer.addView(progressText, progressParams);
		}

		private void initWebView() {
			// Static WebView call made before the view is created.
			WebView.enablePlatformNotifications();
			webView = new WebView(context);
			webView.setId(WEB_ID);

			webView.setFocusable(true);
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			WebSettings webSettings = webView.getSettings();
			// JavaScript is turned on, so the loaded login page runs its scripts inside the
			// dialog.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			LayoutParams webViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Anchored below PROGRESS_ID, which only resolves because initProgressText added that
			// view to the same container first.
			webViewParams.addRule(RelativeLayout.BELOW, PROGRESS_ID);
			webContainer.addView(webView, webViewParams);
		}

		private void initWebChromeClient() {
			webView.setWebChromeClient(new LoginWebChromeClient(this));
		}

		private void initWebViewClient() {
			webView.setWebViewClient(new LoginWebViewClient(this));
		}
	}

	/**
	 * 手动登陆表单
	 *
	 */
	final class LoginFormDialog extends Dialog {
		private static final int TITLE_BAR_ID = 10010;
		private static final int CONTENT_ID = 10100;
		private RelativeLayout contentLayout = null;
		private LinearLayout formLayout = null;
		private RelativeLayout rootLayout = null;
		private Context context;

		/**
		 * Built in the same order as WebLoginDialog: root, then bar and form container, then
		 * fields, since each step adds to views made by the previous one.
		 */
		public LoginFormDialog(Context context) {
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			this.context = context;
			initRootLayout();
			initNavigationBar();
			initForm();
		}

		private void initRootLayout() {
			rootLayout = new RelativeLayout(context);
			rootLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
			setContentView(rootLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			contentLayout = new RelativeLayout(context);
			LayoutParams scrollLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			scrollLayoutParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
			// Only horizontal padding is set, so the form spans the width minus PAGE_PADDING on
			// each side while the top stays flush under the bar.
			contentLayout.setPadding(uiHelper.dipToPx(UiStyleHelper.PAGE_PADDING), 0, uiHelper.dipToPx(UiStyleHelper.PAGE_PADDING), 0);
			rootLayout.addView(contentLayout, scrollLayoutParams);

		}

		private void initNavigationBar() {
			NavigationBarView navigationBar = new NavigationBarView(context, userInterface);
			navigationBar.setTitleText(userInterface.getString("chat_title_renren_login"));
			navigationBar.setLeftButtonVisible(true);
			navigationBar.setRightButtonVisible(false);
			navigationBar.setOnLeftButtonClickListener(new LoginFormBackListener(this));
			navigationBar.setId(TITLE_BAR_ID);
			rootLayout.addView(navigationBar);

			formLayout = new LinearLayout(context);
			formLayout.setOrientation(LinearLayout.VERTICAL);
			formLayout.setId(CONTENT_ID);
			LayoutParams formLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			formLayoutParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
			contentLayout.addView(formLayout, formLayoutParams);
		}

		private void initForm() {
			// Views here are created on the plugin's stored activity rather than the dialog's
			// context field.
			LinearLayout layout = new LinearLayout(activity);
			layout.setId(339);
			layout.setFocusableInTouchMode(true);
			layout.setFocusable(true);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundDrawable(userInterface.getDrawable("dgc_edittext_bg.9.png"));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
			        LayoutParams.WRAP_CONTENT);
			// The input box gets a top margin of FORM_TOP_MARGIN dp, converted to pixels through
			// uiHelper.
			layoutParams.topMargin = uiHelper.dipToPx(UiStyleHelper.FORM_TOP_MARGIN);
			formLayout.addView(layout, layoutParams);

			layout.addView(uiHelper.createInputRow(userInterface.getString("chat_username_label"), 322, userInterface.getString("chat_renren_username_hint"), false),
					new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			View view = new View(activity);
			// A 1 dp light line separates the username and password rows inside the same bordered
			// box.
			view.setBackgroundColor(Color.parseColor("#F0F0F0"));
			layout.addView(view, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, uiHelper.dipToPx(1.0f)));

			// The final true argument differs from the username row's false, so createInputRow
			// gets a different flag for the password field.
			layout.addView(uiHelper.createInputRow(userInterface.getString("chat_pwd_label"), 357, userInterface.getString("chat_pwd_hint"), true), new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			Button loginButton = new Button(activity);
			loginButton.setBackgroundDrawable(DrawableUtils.newSelector(userInterface.getDrawable("dgc_button_green.9.png"), userInterface.getDrawable("dgc_button_green_action.9.png")));
			loginButton.setTextColor(Color.parseColor(UiStyleHelper.BUTTON_TEXT_COLOR));
			loginButton.setTextSize(UiStyleHelper.BUTTON_TEXT_SIZE);
			loginButton.setPadding(0, uiHelper.dipToPx(UiStyleHelper.BUTTON_PADDING), 0, uiHelper.dipToPx(UiStyleHelper.BUTTON_PADDING));
			loginButton.setText(userInterface.getString("chat_login_submit"));

			LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			loginParams.topMargin = uiHelper.dipToPx(UiStyleHelper.PAGE_PADDING);
			// The button is added to formLayout, not to the bordered input box, so it sits below
			// the box with PAGE_PADDING dp above it.
			formLayout.addView(loginButton, loginParams);

			loginButton.setOnClickListener(new LoginSubmitListener(this));
		}

		@Override
		protected final void onStop() {
			super.onStop();
		}
	}

	final void renrenLoginAction(String username, String password) {
		// An empty or null username or password only shows a toast and returns, so no loading bar
		// is shown and no request is made.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			userInterface.makeToast(userInterface.getString("chat_login_failed_empty"));
			return;
		}
		showLoadingBar(activity);
		// Both values come from ConfigManager, not from the form; only the username and password
		// come from the user.
		String renrenAppKey = ConfigManager.getInstance().getChannelId();
		String renrenToken = ConfigManager.getInstance().getUuid();
		RenrenLoginCallback cb = new RenrenLoginCallback(this);
		// Sends the login with type "2" on the pool; RenrenLoginCallback receives the outcome for
		// this plugin.
		ThreadPool.getExecutor().execute(new SocialLoginTask(this, renrenAppKey, renrenToken, password, username, "2", cb));
	}
}
