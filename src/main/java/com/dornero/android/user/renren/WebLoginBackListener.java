package com.dornero.android.user.renren;

import android.view.View;

/**
 * The web dialog's back button: closes it with no token.
 */
final class WebLoginBackListener implements View.OnClickListener {

	final RenrenPlugin.WebLoginDialog dialog;

	WebLoginBackListener(RenrenPlugin.WebLoginDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
		dialog.resultCallback.onResult(null);
	}
}
