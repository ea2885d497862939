/*
 * Handles the outcome of the request that prepares Sina authorization. On success it opens the
 * plugin's authorization dialog on the returned URL, with a token listener for the redirect and a
 * cancel listener. On failure it posts an ERROR result with extraInfo. Both child listeners keep a
 * reference back to this object to reach the plugin.
 */
package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

final class SinaAuthDialogListener implements SinaPlugin.RequestCallback {
    final SinaPlugin plugin;

    SinaAuthDialogListener(SinaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onResult(boolean flag, String text, Object data) {
        String loadUrl = (String) data;
        if (flag) {
            // The new dialog replaces any earlier one stored on the plugin; data must be the URL
            // string to load, or the cast fails.
            plugin.authDialog = plugin.new AuthDialog(plugin.activity, loadUrl, new SinaAccessTokenListener(this));
            plugin.authDialog.setOnCancelListener(new SinaAuthCancelListener(this));
            plugin.authDialog.show();
            return;
        }
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("extra_info", plugin.extraInfo);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, extras);
        plugin.post(new SinaAuthErrorTask(this, result));
    }

    private void handleAuthResult(boolean flag, String loadUrl) {
        if (flag) {
            plugin.authDialog = plugin.new AuthDialog(plugin.activity, loadUrl, new SinaAccessTokenListener(this));
            plugin.authDialog.setOnCancelListener(new SinaAuthCancelListener(this));
            plugin.authDialog.show();
            return;
        }
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("extra_info", plugin.extraInfo);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, extras);
        plugin.post(new SinaAuthErrorTask(this, result));
    }
}
