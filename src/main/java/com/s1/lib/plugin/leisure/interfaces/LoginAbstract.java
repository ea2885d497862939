package com.s1.lib.plugin.leisure.interfaces;

import android.app.Activity;
import android.view.View;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResultHandler;

/**
 * A sign-in provider. It answers OK with token_key and token_secret.
 */
public abstract class LoginAbstract extends Plugin {

    public abstract void login(Activity activity, String extraInfo, PluginResultHandler handler);

    /**
     * A provider that signs in inside the game's own screen gives that view; others give null.
     */
    public View onCreateView(Activity activity, String extraInfo, PluginResultHandler handler) {
        return null;
    }

    public void getSnsToken(Activity activity, String extraInfo, PluginResultHandler handler) {
    }

    public void clearSnsToken() {
    }
}
