package com.dornero.android.user.ledou;

import android.view.View;

/**
 * The "find it" link: tells the player how to find a forgotten password.
 */
final class ForgetPwdListener implements View.OnClickListener {

    final LedouPlugin plugin;
    final LoginDialogHolder holder;

    ForgetPwdListener(LedouPlugin plugin, LoginDialogHolder holder) {
        this.plugin = plugin;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        plugin.makeToast(plugin.getString("chat_find_pwd_tip"));
    }
}
