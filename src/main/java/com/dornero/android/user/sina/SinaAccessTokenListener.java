/*
 * Turns the redirect string captured by the Sina authorization web view into a plugin result. When
 * the string holds an access token, onRedirect saves it through the plugin's saveSnsToken and
 * posts an OK result with the token and the plugin's extraInfo. Otherwise it posts an ERROR result
 * that holds only extraInfo. Both outcomes go out as tasks posted through the plugin rather than
 * as direct callbacks.
 */
package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

final class SinaAccessTokenListener implements SinaPlugin.RedirectCallback {
    /**
     * Back link to the dialog listener, used only to reach its plugin for saving the token,
     * reading extraInfo and posting tasks.
     */
    final SinaAuthDialogListener parent;

    SinaAccessTokenListener(SinaAuthDialogListener parent) {
        this.parent = parent;
    }

    /**
     * Extracts the token and posts results in the same way as onRedirect, but takes the redirect
     * string already typed as a String.
     */
    private void handleAccessToken(String data) {
        PluginResult result;
        if (data != null && data.contains("access_token=")) {
            String tokenPart = data.substring(data.indexOf("access_token="));
            String token = tokenPart.substring(13, tokenPart.indexOf("&"));
            parent.plugin.saveSnsToken(token);
            Map<String, String> okMap = new HashMap<String, String>();
            okMap.put("access_token", token);
            okMap.put("extra_info", parent.plugin.extraInfo);
            result = new PluginResult(PluginResult.Status.OK, okMap);
            parent.plugin.post(new SinaAccessTokenSuccessTask(this, result));
            return;
        }
        Map<String, String> errorMap = new HashMap<String, String>();
        errorMap.put("extra_info", parent.plugin.extraInfo);
        result = new PluginResult(PluginResult.Status.ERROR, errorMap);
        parent.plugin.post(new SinaAccessTokenErrorTask(this, result));
    }

    @Override
    public void onRedirect(Object obj) {
        // A token is "access_token=" followed later by "&"; a redirect without one, such as a
        // refused authorization, posts ERROR.
        String url = (String) obj;
        if (url != null && url.contains("access_token=")) {
            String tokenPart = url.substring(url.indexOf("access_token="));
            // Offset 13 is the length of "access_token=", so the token is the text up to the first
            // "&" after the key. For "?access_token=abc&uid=1" the token is "abc".
            String token = tokenPart.substring(13, tokenPart.indexOf("&"));
            parent.plugin.saveSnsToken(token);
            Map<String, String> okMap = new HashMap<String, String>();
            okMap.put("access_token", token);
            okMap.put("extra_info", parent.plugin.extraInfo);
            PluginResult result = new PluginResult(PluginResult.Status.OK, okMap);
            parent.plugin.post(new SinaAccessTokenSuccessTask(this, result));
        } else {
            // A null redirect string, or one without a token, posts ERROR with only extra_info.
            Map<String, String> errorMap = new HashMap<String, String>();
            errorMap.put("extra_info", parent.plugin.extraInfo);
            PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR, errorMap);
            parent.plugin.post(new SinaAccessTokenErrorTask(this, errorResult));
        }
    }
}
