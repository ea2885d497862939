/*
 * Sends the app key, device id, channel, user id and provider in a POST to sns/social_login
 * through RequestManager. RequestManager reads the answer as a SocialLoginInfo and hands it to the
 * given callback, such as LoginCallback or SnsTokenCallback, which open its redirect page.
 */
package com.dornero.android.user.qq;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestManager;

import java.util.HashMap;

/**
 * Asks the SDK server for a social sign-in; its answer (SocialLoginInfo) names the page to load.
 */
final class SnsLoginTask implements Runnable {

    final QQPlugin plugin;
    final String appKey;
    final String deviceId;
    final String channel;
    final String userId;
    final String provider;
    final RequestCallback callback;

    SnsLoginTask(QQPlugin plugin, String appKey, String deviceId, String channel, String userId, String provider,
            RequestCallback callback) {
        this.plugin = plugin;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.channel = channel;
        this.userId = userId;
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app_key", appKey);
        params.put("device_id", deviceId);
        params.put("channel", channel);
        params.put("user_id", userId);
        params.put("provider", provider);
        // SocialLoginInfo.class names the type the answer is read into, the type the QQ callbacks
        // cast it to.
        RequestManager.request("POST", "sns/social_login", params, 0, SocialLoginInfo.class, callback);
    }
}
