package com.dornero.android.user.sina;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.s1.lib.internal.BaseBean;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ResourceLoader;
import com.s1.lib.internal.ServerError;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.leisure.interfaces.LoginAbstract;

import java.util.HashMap;
import java.util.Map;

/**
 * Sina Weibo sign-in. Both login and getSnsToken open Sina's auth page in AuthDialog for an access
 * token; login then trades it with the SDK server for a token pair (SinaTokenTask). Each call
 * overwrites activity, extraInfo and the handler.
 */
public class SinaPlugin extends LoginAbstract {

    interface RequestCallback {
        void onResult(boolean successful, String message, Object data);
    }

    interface TokenCallback {
        void onTokenResult(boolean successful, String token_key, String token_secret);
    }

    interface RedirectCallback {
        void onRedirect(Object data);
    }

    Activity activity;
    String extraInfo;
    AuthDialog authDialog;
    ResourceLoader resourceLoader;
    /** Whether the access token is to be traded for the SDK's token pair (login) or given as it is. */
    boolean tradeToken;
    private PluginResultHandler handler;
    private Dialog loadingBar;

    @Override
    protected void onInitialize(Context context) {
        resourceLoader = new ResourceLoader(context);
        resourceLoader.load("skynet/user");
    }

    @Override
    public void login(Activity activity, String extraInfo, PluginResultHandler handler) {
        start(activity, extraInfo, handler, true);
        requestAuthUrl(new SinaAuthDialogListener(this));
    }

    /**
     * The saved access token at once, else one from Sina's auth page.
     */
    @Override
    public void getSnsToken(Activity activity, String extraInfo, PluginResultHandler handler) {
        start(activity, extraInfo, handler, false);
        String token = preferences().getString("sina_token", null);
        if (token == null) {
            requestAuthUrl(new SinaPanelListener(this));
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("access_token", token);
        data.put("extra_info", extraInfo);
        finish(new PluginResult(PluginResult.Status.OK, data));
    }

    @Override
    public void clearSnsToken() {
        preferences().edit().remove("sina_token").commit();
    }

    private void start(Activity activity, String extraInfo, PluginResultHandler handler, boolean tradeToken) {
        this.activity = activity;
        this.extraInfo = extraInfo;
        this.handler = handler;
        this.tradeToken = tradeToken;
    }

    private SharedPreferences preferences() {
        return getApplicationContext().getSharedPreferences("sns_token", Context.MODE_PRIVATE);
    }

    final void saveSnsToken(String token) {
        preferences().edit().putString("sina_token", token).commit();
    }

    /**
     * Asks the SDK server for the address of Sina's auth page; the callback gets it on the main
     * thread.
     */
    private void requestAuthUrl(final RequestCallback callback) {
        showLoadingBar();
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Object response = RequestManager.requestSync("GET", "sina/auth_url", null, 0, AuthUrl.class, 30000L);
                closeLoadingBar();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (response instanceof ServerError) {
                            callback.onResult(false, response.toString(), null);
                        } else {
                            callback.onResult(true, "", ((AuthUrl) response).url);
                        }
                    }
                });
            }
        });
    }

    static final class AuthUrl extends BaseBean {
        String url;
    }

    /**
     * Opens Sina's auth page, the panel where the player gives the game a token.
     */
    final void showPanel(String url) {
        new SinaAuthDialogListener(this).onResult(true, "", url);
    }

    final void showLoadingBar() {
        post(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(resourceLoader.getString("chat_loading"));
                dialog.setCancelable(false);
                loadingBar = dialog;
                dialog.show();
            }
        });
    }

    final void closeLoadingBar() {
        post(new Runnable() {
            @Override
            public void run() {
                if (loadingBar != null) {
                    loadingBar.dismiss();
                    loadingBar = null;
                }
            }
        });
    }

    /**
     * Ends the call: the auth page and the loading bar close, and the handler gets the result.
     */
    final void finish(PluginResult result) {
        if (authDialog != null) {
            authDialog.dismiss();
            authDialog = null;
        }
        closeLoadingBar();
        if (handler != null) {
            handler.onHandlePluginResult(result);
        }
    }

    /**
     * Sina's auth page. SinaAuthWebViewClient takes the redirect_uri it names, then the access
     * token that comes back on it, for the redirect callback.
     */
    final class AuthDialog extends Dialog {
        final WebView webView;
        final Context context;
        final RedirectCallback redirectCallback;
        final SinaPlugin outer = SinaPlugin.this;
        String redirectUri = "";

        AuthDialog(Context context, String url, RedirectCallback redirectCallback) {
            super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
            this.context = context;
            this.redirectCallback = redirectCallback;
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new SinaAuthWebViewClient(this));
            setContentView(webView);
            webView.loadUrl(url);
        }
    }
}
