/*
 * Base for the game services plug-in, which GamePluginTest reaches as "game": the exit dialog, the
 * about, guide and feedback pages, the more-games and channel flags, and cloud saves kept under a
 * key name. Actions that finish later report through a PluginResultHandler, while the flags are
 * plain boolean queries.
 */
package com.s1.lib.plugin.leisure.interfaces;

import android.app.Activity;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResultHandler;

/**
 * The game services plug-in ("game").
 */
public abstract class GameAbstract extends Plugin {

    public abstract void showExit(Activity activity, PluginResultHandler cb);

    public abstract void showAboutPage();

    public abstract void showGuidePage();

    public abstract void showFeedbackPage();

    public abstract boolean isMoreGameEnabled();

    public abstract void showMoreGames();

    public abstract boolean isSoundEnabled();

    public abstract boolean isOperaterVersion();

    public abstract void postFeedback(String contact, String content, PluginResultHandler callback);

    public abstract void saveGameData(String keyName, byte[] content, PluginResultHandler callback);

    public abstract void downloadGameData(String keyName, PluginResultHandler callback);
}
