package com.dornero.android.user.ledou;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

/**
 * A quick sign-in's account is registered: the player is shown its name and password, and it signs
 * in.
 */
final class QuicklyLoginCallback implements RequestCallback {

    final LedouPlugin plugin;
    final LedouPlugin.LoginParams params;

    QuicklyLoginCallback(LedouPlugin plugin, LedouPlugin.LoginParams params) {
        this.plugin = plugin;
        this.params = params;
    }

    @Override
    public final void onSuccess(Object response) {
        plugin.makeToast(String.format(plugin.getString("chat_quickly_login_account"), params.username, params.password));
        plugin.loginDirectly();
    }

    @Override
    public final void onError(ServerError error) {
        LoginCallback.fail(plugin, error);
    }
}
