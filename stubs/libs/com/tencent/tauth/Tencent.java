package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in and share SDK, which is not to be had here. Its login answers at
 * once with a new session; shareToQQ records the bundle it got and answers done.
 */
public class Tencent {

    /** The bundles shared, in order. */
    public static final List<Bundle> shared = Collections.synchronizedList(new ArrayList<Bundle>());

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        try {
            JSONObject session = new JSONObject();
            session.put("ret", 0);
            session.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            session.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            session.put("expires_in", "7776000");
            listener.onComplete(session);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), appId));
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        shared.add(params);
        listener.onComplete(null);
    }
}
