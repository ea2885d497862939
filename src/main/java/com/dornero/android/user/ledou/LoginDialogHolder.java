package com.dornero.android.user.ledou;

import android.view.View;
import android.widget.EditText;

import com.dornero.android.user.ledou.ui.LoginDialog;

/**
 * Holds one login form: in a dialog, or in the view that onCreateView gives.
 */
final class LoginDialogHolder {

    private static int count = 0;

    final LedouPlugin plugin;

    final String holderTag;

    LoginDialog loginDialog;

    LoginDialogHolder(LedouPlugin plugin) {
        this.plugin = plugin;
        this.holderTag = "ledou_login_" + (++count);
    }

    /**
     * Gives the dialog the plug-in's login view, with the saved name and "******" typed in when an
     * account is saved.
     */
    void setLoginDialog(LoginDialog dialog) {
        loginDialog = dialog;
        View content = plugin.onCreateView(dialog.getActivity(), dialog.getExtraInfo(), plugin.loginHandler);
        String savedName = plugin.getUserHelper().getUsername();
        if (savedName != null) {
            ((EditText) content.findViewById(LedouPlugin.USERNAME_INPUT_ID)).setText(savedName);
            ((EditText) content.findViewById(LedouPlugin.PASSWORD_INPUT_ID)).setText("******");
        }
        dialog.setContentView(content);
    }

    /**
     * The name and password typed in the form that holds the view.
     */
    LedouPlugin.LoginParams readInput(View viewInForm) {
        View form = viewInForm.getRootView();
        LedouPlugin.LoginParams params = new LedouPlugin.LoginParams();
        params.username = ((EditText) form.findViewById(LedouPlugin.USERNAME_INPUT_ID)).getText().toString();
        params.password = ((EditText) form.findViewById(LedouPlugin.PASSWORD_INPUT_ID)).getText().toString();
        return params;
    }
}
