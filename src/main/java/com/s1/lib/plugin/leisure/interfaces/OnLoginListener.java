package com.s1.lib.plugin.leisure.interfaces;

/**
 * A plug-in told after each sign-in.
 */
public interface OnLoginListener {

    void onUserLoggedIn(UserInterface user);
}
