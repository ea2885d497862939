/*
 * Holds session values in memory as strings, loaded once from the "skynet_session" preferences
 * when the single instance is first asked for. put changes only the memory copy; commit replaces
 * the whole preferences file with it. getInstance takes its context from ConfigManager, so
 * ConfigManager.getInstance(Context) must have run first.
 */
package com.s1.lib.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in session (access_token, token_secret, PID...), kept across restarts once committed.
 */
public final class SessionStore {

    private static SessionStore instance;

    private final SharedPreferences preferences;

    private final HashMap<String, String> values = new HashMap<String, String>();

    private SessionStore(Context context) {
        preferences = context.getSharedPreferences("skynet_session", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Every stored value becomes its text, whatever type it was saved as.
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore(ConfigManager.getInstance().getContext());
        }
        return instance;
    }

    public synchronized void put(String key, Object value) {
        // A null value stays as a null entry, so getString gives null for it.
        values.put(key, value == null ? null : String.valueOf(value));
    }

    public synchronized String getString(String key) {
        return values.get(key);
    }

    public synchronized void commit() {
        // Cleared first so keys no longer in memory leave the file too.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
