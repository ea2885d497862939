/*
 * Types a generated name and password into the form so the player sees them, shows the loading
 * bar, and starts the quick sign-in with that same pair.
 */
package com.dornero.android.user.ledou;

import android.view.View;
import android.widget.EditText;

/**
 * Quick sign-in: a generated name and password are typed in, registered and signed in.
 */
final class QuickLoginListener implements View.OnClickListener {

    final LedouPlugin plugin;
    final EditText usernameInput;
    final EditText passwordInput;
    final LoginDialogHolder holder;

    QuickLoginListener(LedouPlugin plugin, EditText usernameInput, EditText passwordInput, LoginDialogHolder holder) {
        this.plugin = plugin;
        this.usernameInput = usernameInput;
        this.passwordInput = passwordInput;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        LedouPlugin.LoginParams params = new LedouPlugin.LoginParams();
        params.username = plugin.generateNickname();
        params.password = plugin.generatePwd();
        // The fields are filled from params rather than read back, so what is shown and what is
        // sent are the same values.
        usernameInput.setText(params.username);
        passwordInput.setText(params.password);
        plugin.showLoadingBar(plugin.getActivity());
        plugin.quicklyLogin(params);
    }
}
