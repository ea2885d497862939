/*
 * Stores one account in the private ledou_account preferences. Each save replaces the previous
 * name and pair, and each getter gives null when nothing has been saved.
 */
package com.dornero.android.user.ledou;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Ledou account last signed in on this device: its name and its token pair.
 */
public final class UserHelper {

    private final SharedPreferences preferences;

    UserHelper(Context context) {
        preferences = context.getSharedPreferences("ledou_account", Context.MODE_PRIVATE);
    }

    public String getUsername() {
        return preferences.getString("username", null);
    }

    public String getAccessToken() {
        return preferences.getString("access_token", null);
    }

    public String getTokenSecret() {
        return preferences.getString("token_secret", null);
    }

    void saveAccount(String username, String token, String secret) {
        // commit writes synchronously, so the account is stored when saveAccount returns.
        preferences.edit().putString("username", username).putString("access_token", token)
                .putString("token_secret", secret).commit();
    }
}
