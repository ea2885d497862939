package com.dornero.android.user.qq;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

/**
 * The server's answer when a QQ token is wanted: its page opens in the web dialog, where
 * TokenWebViewClient takes the token.
 */
final class SnsTokenCallback implements RequestCallback {

    final QQPlugin plugin;

    SnsTokenCallback(QQPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onSuccess(Object response) {
        LoginCallback.openPage(plugin, (SocialLoginInfo) response, plugin.new TokenWebViewClient());
    }

    @Override
    public final void onError(ServerError error) {
        LoginCallback.fail(plugin, error);
    }
}
