package com.dornero.android.user.ledou;

import android.view.View;

/**
 * The sign-in button: signs in with the name and password typed in the form.
 */
final class LoginClickListener implements View.OnClickListener {

    final LedouPlugin plugin;
    final LoginDialogHolder holder;

    LoginClickListener(LedouPlugin plugin, LoginDialogHolder holder) {
        this.plugin = plugin;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        plugin.showLoadingBar(plugin.getActivity());
        plugin.ledouLoginAction(holder.readInput(view));
    }
}
