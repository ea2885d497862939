package com.dornero.android.user.ledou;

import com.dornero.android.user.ledou.ui.LoginDialog;
import com.s1.lib.internal.ApiRequest;
import com.s1.lib.internal.ServerError;
import com.s1.lib.plugin.PluginResult;

/**
 * The server's answer to a sign-in: the account is kept and signed in, or the server's message is
 * shown and the caller gets ERROR.
 */
final class LoginCallback implements ApiRequest.Callback {

    final LedouPlugin plugin;
    final String username;

    LoginCallback(LedouPlugin plugin, String username) {
        this.plugin = plugin;
        this.username = username;
    }

    @Override
    public final void onSuccess(String token_key, String token_secret) {
        plugin.getUserHelper().saveAccount(username, token_key, token_secret);
        plugin.loginDirectly();
    }

    @Override
    public final void onError(ServerError error) {
        fail(plugin, error);
    }

    /**
     * Ends a failed sign-in as loginDirectly does, with the server's message.
     */
    static void fail(LedouPlugin plugin, ServerError error) {
        for (LoginDialog loginDialog : plugin.loginDialogs) {
            loginDialog.dismiss();
        }
        plugin.closeLoadingBar();
        plugin.makeToast(plugin.getString("chat_login_fail") + ", " + error);
        if (plugin.loginHandler != null) {
            plugin.loginHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, error.toString()));
        }
    }
}
