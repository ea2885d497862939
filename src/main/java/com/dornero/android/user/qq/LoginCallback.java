package com.dornero.android.user.qq;

import android.webkit.WebViewClient;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;

/**
 * The server's answer to a QQ sign-in: its page opens in the web dialog, where
 * LoginWebViewClient follows the sign-in to its end.
 */
final class LoginCallback implements RequestCallback {

    final QQPlugin plugin;

    LoginCallback(QQPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onSuccess(Object response) {
        openPage(plugin, (SocialLoginInfo) response, plugin.new LoginWebViewClient());
    }

    /**
     * Opens the server's page in the web dialog, watched by the client.
     */
    static void openPage(final QQPlugin plugin, final SocialLoginInfo info, final WebViewClient client) {
        plugin.post(new Runnable() {
            @Override
            public void run() {
                plugin.closeLoadingBar();
                QQPlugin.LoginDialog dialog = plugin.new LoginDialog(plugin.activity, info.redirect, client);
                plugin.dialogs.add(dialog);
                dialog.show();
            }
        });
    }

    @Override
    public final void onError(ServerError error) {
        fail(plugin, error);
    }

    /**
     * No page to sign in on: the server's message is shown and the caller gets ERROR.
     */
    static void fail(QQPlugin plugin, ServerError error) {
        plugin.closeLoadingBar();
        plugin.makeToast(plugin.userInterface.getString("chat_login_fail") + ", " + error);
        HashMap<String, Object> keySet = new HashMap<String, Object>();
        keySet.put("extra_info", plugin.pendingExtraInfo);
        if (plugin.pluginHandler != null) {
            plugin.pluginHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, keySet));
        }
    }
}
