package com.s1.lib.plugin.leisure.interfaces;

import android.app.Activity;

/**
 * A plug-in told when the game's activity has started the SDK.
 */
public interface OnAppInitListener {

    void onAppInit(Activity activity);
}
