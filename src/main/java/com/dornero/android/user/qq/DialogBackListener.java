package com.dornero.android.user.qq;

import android.view.View;

import com.s1.lib.plugin.PluginManager;

/**
 * The title bar's back button: closes the web dialog and reports CANCEL.
 */
final class DialogBackListener implements View.OnClickListener {

    final QQPlugin.LoginDialog dialog;

    DialogBackListener(QQPlugin.LoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        ((QQPlugin) PluginManager.getInstance(null).getPlugin("qq")).onCancelLogin();
    }
}
