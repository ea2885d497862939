package com.dornero.android.user.ledou;

import android.app.Activity;

/**
 * Opens the login dialog on the main thread.
 */
final class LoginTask implements Runnable {

    final LedouPlugin plugin;
    final Activity activity;

    LoginTask(LedouPlugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public final void run() {
        plugin.login(activity);
    }
}
