package com.s1.lib.plugin.leisure.interfaces;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.s1.lib.plugin.PluginResultHandler;

/**
 * The "user" plug-in: it owns the session and hands sign-in to the provider plug-ins.
 */
public interface UserInterface {

    enum LoginType {
        /** The stored session, else a sign-in without UI. */
        BACKGROUND_LOGIN("ledou"),
        LEDOU_LOGIN("ledou"),
        QQ_LOGIN("qq"),
        TENCENT_LOGIN("tencent"),
        RENREN_LOGIN("renren"),
        SINA_LOGIN("sina");

        /** The provider plug-in's name. */
        public final String provider;

        LoginType(String provider) {
            this.provider = provider;
        }
    }

    void login(Activity activity, String extraInfo, LoginType type, PluginResultHandler handler);

    boolean isAuthorized();

    /**
     * "PID", the player's id, and "GID", the game's.
     */
    Object getExtendValue(String key);

    String getString(String name);

    Drawable getDrawable(String name);

    void makeToast(String text);
}
