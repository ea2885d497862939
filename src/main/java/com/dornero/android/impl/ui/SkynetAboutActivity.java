/*
 * Shows the about page as a single text view. Its title and a format string come from the game
 * plug-in's strings, and the format is filled with the app's name and the SDK version.
 */
package com.dornero.android.impl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dornero.android.game.GamePlugin;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.util.DeviceUtils;

/**
 * The about page: the game's name and the SDK's version.
 */
public class SkynetAboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GamePlugin game = GamePlugin.getInstance();
        setTitle(game.getString("about_title"));
        TextView text = new TextView(this);
        // The arguments fill about_content's placeholders in order: the app name first, then the
        // SDK version.
        text.setText(String.format(game.getString("about_content"), DeviceUtils.getAppName(this),
                ConfigManager.getInstance().getSdkVersion()));
        setContentView(text);
    }
}
