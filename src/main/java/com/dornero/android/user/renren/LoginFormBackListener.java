/*
 * Cancels the form on a back click; cancel, unlike dismiss, runs any cancel listener set on the
 * dialog, such as LoginCancelListener.
 */
package com.dornero.android.user.renren;

import android.view.View;

/**
 * The form's back button: cancels the form.
 */
final class LoginFormBackListener implements View.OnClickListener {

	final RenrenPlugin.LoginFormDialog dialog;

	LoginFormBackListener(RenrenPlugin.LoginFormDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.cancel();
	}
}
