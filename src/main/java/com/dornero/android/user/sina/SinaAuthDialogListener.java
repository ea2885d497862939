package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the auth URL request result and opens the auth dialog, or posts an ERROR result.
 */
final class SinaAuthDialogListener implements SinaPlugin.RequestCallback {
    final SinaPlugin plugin;

    SinaAuthDialogListener(SinaPlugin sinaplugin) {
        super();
        this.plugin = sinaplugin;
    }

    @Override
    public void onResult(boolean flag, String text, Object data) {
        // On success, data is the URL the auth dialog loads.
        String loadUrl = (String) data;
        if (flag) {
            plugin.authDialog = plugin.new AuthDialog(plugin.activity, loadUrl, new SinaAccessTokenListener(this));
            plugin.authDialog.setOnCancelListener(new SinaAuthCancelListener(this));
            plugin.authDialog.show();
            return;
        }
        // The failure result carries only extra_info, so the caller can match it to its request.
        Map data0 = new HashMap();
        data0.put("extra_info", plugin.extraInfo);
        PluginResult lait = new PluginResult(PluginResult.Status.ERROR, data0);
        plugin.post(new SinaAuthErrorTask(this, lait));
    }

    private void handleAuthResult(boolean flag, String loadUrl) {
        if (flag) {
            plugin.authDialog = plugin.new AuthDialog(plugin.activity, loadUrl, new SinaAccessTokenListener(this));
            plugin.authDialog.setOnCancelListener(new SinaAuthCancelListener(this));
            plugin.authDialog.show();
            return;
        }
        Map data0 = new HashMap();
        data0.put("extra_info", plugin.extraInfo);
        PluginResult lait = new PluginResult(PluginResult.Status.ERROR, data0);
        plugin.post(new SinaAuthErrorTask(this, lait));
    }
}
