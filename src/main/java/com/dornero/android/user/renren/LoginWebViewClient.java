package com.dornero.android.user.renren;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Watches the web dialog's pages: the one that carries "access_token=" ends it with that token
 * (up to the next '&').
 */
final class LoginWebViewClient extends WebViewClient {

	final RenrenPlugin.WebLoginDialog dialog;

	LoginWebViewClient(RenrenPlugin.WebLoginDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		int index = url.indexOf("access_token=");
		if (index < 0) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		String token = url.substring(index + 13);
		int end = token.indexOf('&');
		dialog.dismiss();
		dialog.resultCallback.onResult(end < 0 ? token : token.substring(0, end));
		return true;
	}
}
