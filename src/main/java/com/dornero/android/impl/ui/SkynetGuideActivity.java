/*
 * Shows the guide text from the game plug-in's strings under its own title, inside a scroll view
 * so that a guide longer than the screen can be scrolled.
 */
package com.dornero.android.impl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dornero.android.game.GamePlugin;

/**
 * The guide page: how to play.
 */
public class SkynetGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GamePlugin game = GamePlugin.getInstance();
        setTitle(game.getString("guide_title"));
        TextView text = new TextView(this);
        text.setText(game.getString("guide_content"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
