package com.s1.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.s1.lib.internal.ConfigManager;

/**
 * Small texts that the SDK keeps across restarts.
 */
public final class LocalCache {

    private static SharedPreferences preferences() {
        return ConfigManager.getInstance().getContext().getSharedPreferences("skynet_cache", Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    /**
     * null when nothing is kept under the key.
     */
    public static String get(String key) {
        return preferences().getString(key, null);
    }
}
