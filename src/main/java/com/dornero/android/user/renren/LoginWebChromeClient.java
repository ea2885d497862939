/*
 * Copies WebView's load progress into the web dialog's progress text, and hides that text once
 * loading reaches 100.
 */
package com.dornero.android.user.renren;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's loading progress in the web dialog, and hides it once loaded.
 */
final class LoginWebChromeClient extends WebChromeClient {

	final RenrenPlugin.WebLoginDialog dialog;

	LoginWebChromeClient(RenrenPlugin.WebLoginDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onProgressChanged(WebView view, int progress) {
		try {
			// The percent goes in as a string, e.g. 40 as "40%"; if formatting with progressFormat
			// throws, the bare "40%" is shown instead.
			dialog.progressText.setText(String.format(dialog.progressFormat, progress + "%"));
		} catch (Exception e) {
			dialog.progressText.setText(progress + "%");
		}
		if (progress >= 100) {
			dialog.progressText.setVisibility(View.GONE);
		}
		super.onProgressChanged(view, progress);
	}
}
