/*
 * Watches page loads in the Sina authorization web view to catch the OAuth redirect. The first
 * page carrying a redirect_uri parameter records its decoded value on the dialog. A later page
 * whose URL starts with that value is stopped, and its parameter part is handed to the dialog's
 * redirect callback. Load errors show a toast and dismiss the dialog, and SSL errors cancel the
 * load.
 */
package com.dornero.android.user.sina;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.s1.lib.util.DeviceUtils;
import com.s1.lib.util.Logger;

import java.net.URLDecoder;

final class SinaAuthWebViewClient extends WebViewClient {

    final SinaPlugin.AuthDialog dialog;

    SinaAuthWebViewClient(SinaPlugin.AuthDialog authDialog) {
        this.dialog = authDialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        Logger.debug("UserPlugin_SINA", "before " + url);
        return super.shouldOverrideUrlLoading(dialog.webView, url);
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
        if (TextUtils.isEmpty(dialog.redirectUri) && url.contains("redirect_uri=")) {
            String urlSegment = url.substring(url.indexOf("redirect_uri=") + 13);
            int ampersand = urlSegment.indexOf('&');
            if (ampersand == -1) {
                ampersand = urlSegment.length();
            }
            dialog.redirectUri = URLDecoder.decode(urlSegment.substring(0, ampersand));
        } else if (!TextUtils.isEmpty(dialog.redirectUri)
                && url.startsWith(dialog.redirectUri)) {
            // Turning '#' into '?' lets a token sent in the URL fragment be cut from the same '?'
            // as a query string. The appended parameters also put an "&" after the token, which
            // the access token listener needs to find the token's end.
            String accessToken = url.replace('#', '?')
                            + "&channel_id=&udid=" + DeviceUtils.getUdid(dialog.context);
            dialog.webView.stopLoading();
            String param = accessToken.substring(accessToken.indexOf('?'),
                    accessToken.length());
            if (dialog.redirectCallback != null) {
                dialog.redirectCallback.onRedirect(param);
            }
            // Clearing redirectUri makes the next page start look for a redirect_uri again.
            dialog.redirectUri = "";
            return;
        }
        super.onPageStarted(webview, url, bitmap);
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode,
            String description, String url) {
        super.onReceivedError(webview, errorCode, description, url);
        // Dismissing, unlike cancelling, does not trigger the cancel listener.
        dialog.outer.makeToast(this.dialog.outer.resourceLoader.getString("chat_conn_fail")
                + ", " + description);
        dialog.dismiss();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        handler.cancel();
    }
}
