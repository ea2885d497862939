/*
 * Reads the text of the form's two fields and passes the name and password to renrenLoginAction on
 * the plugin that PluginManager holds under "renren".
 */
package com.dornero.android.user.renren;

import android.view.View;
import android.widget.EditText;

import com.s1.lib.plugin.PluginManager;

/**
 * The form's sign-in button: signs in with the name (field 322) and password (field 357).
 */
final class LoginSubmitListener implements View.OnClickListener {

	final RenrenPlugin.LoginFormDialog dialog;

	LoginSubmitListener(RenrenPlugin.LoginFormDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		// These ids must match the ones given to the form's fields, as createInputRow does. An id
		// that isn't found makes findViewById return null, and the call on it then throws.
		String username = ((EditText) dialog.findViewById(322)).getText().toString();
		String password = ((EditText) dialog.findViewById(357)).getText().toString();
		((RenrenPlugin) PluginManager.getInstance(null).getPlugin("renren")).renrenLoginAction(username, password);
	}
}
