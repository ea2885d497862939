package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Pulls the access token out of the redirect query string and posts OK or ERROR.
 */
final class SinaAccessTokenListener implements SinaPlugin.RedirectCallback {
    final SinaAuthDialogListener parent;

    SinaAccessTokenListener(SinaAuthDialogListener sinaauthdialoglistener) {
        super();
        this.parent = sinaauthdialoglistener;
    }

    private void handleAccessToken(String data) {
        PluginResult lait;
        if (data != null && data.contains("access_token=")) {
            String s1 = data.substring(data.indexOf("access_token="));
            String s2 = s1.substring(13, s1.indexOf("&"));
            parent.plugin.saveSnsToken(s2);
            Map data0 = new HashMap();
            data0.put("access_token", s2);
            data0.put("extra_info", parent.plugin.extraInfo);
            lait = new PluginResult(PluginResult.Status.OK, data0);
            parent.plugin.post(new SinaAccessTokenSuccessTask(this, lait));
            return;
        }
        Map data0 = new HashMap();
        data0.put("extra_info", parent.plugin.extraInfo);
        lait = new PluginResult(PluginResult.Status.ERROR, data0);
        parent.plugin.post(new SinaAccessTokenErrorTask(this, lait));
    }

    @Override
    public void onRedirect(Object obj) {
        // A token is "access_token=" followed later by "&"; a redirect without one, such as a
        // refused authorization, posts ERROR.
        String url = (String) obj;
        if (url != null && url.contains("access_token=")) {
            String s1 = url.substring(url.indexOf("access_token="));
            // "access_token=" is 13 characters. For example "?access_token=abc&expires_in=1" gives
            // "abc".
            String s2 = s1.substring(13, s1.indexOf("&"));
            // The token is saved before the success task is posted.
            parent.plugin.saveSnsToken(s2);
            Map okMap = new HashMap();
            okMap.put("access_token", s2);
            okMap.put("extra_info", parent.plugin.extraInfo);
            PluginResult lait = new PluginResult(PluginResult.Status.OK, okMap);
            parent.plugin.post(new SinaAccessTokenSuccessTask(this, lait));
        } else {
            // A null redirect string, or one without a token, posts ERROR with only extra_info.
            Map errorMap = new HashMap();
            errorMap.put("extra_info", parent.plugin.extraInfo);
            PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR, errorMap);
            parent.plugin.post(new SinaAccessTokenErrorTask(this, errorResult));
        }
    }
}
