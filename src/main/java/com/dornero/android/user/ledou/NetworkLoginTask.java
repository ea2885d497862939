/*
 * Sends the name and password to account/register in a blocking request. On success it saves the
 * account with the returned token pair in UserHelper and then calls onSuccess. On a ServerError it
 * calls onError and saves nothing.
 */
package com.dornero.android.user.ledou;

import com.dornero.android.user.ledou.bean.RegisterInfo;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;

/**
 * Registers an account (type "1" for a quick sign-in's generated one) and keeps it with its token
 * pair, then tells the callback.
 */
final class NetworkLoginTask implements Runnable {

    final LedouPlugin plugin;
    final String type;
    final String username;
    final String password;
    final RequestCallback callback;

    NetworkLoginTask(LedouPlugin plugin, String type, String username, String password, RequestCallback callback) {
        this.plugin = plugin;
        this.type = type;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("login_name", username);
        params.put("login_password", password);
        // A null type leaves the field out of the request, which makes it an ordinary
        // registration.
        if (type != null) {
            params.put("type", type);
        }
        Object response = RequestManager.requestSync("POST", "account/register", params, 0, RegisterInfo.class, 30000L);
        if (response instanceof ServerError) {
            callback.onError((ServerError) response);
            return;
        }
        RegisterInfo info = (RegisterInfo) response;
        // The account is saved before the callback runs, so the callback already finds the new
        // account in UserHelper.
        plugin.getUserHelper().saveAccount(username, info.token_key, info.token_secret);
        callback.onSuccess(info);
    }
}
