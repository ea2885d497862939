package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the panel with the returned data on success, or posts an ERROR result with extra_info.
 */
final class SinaPanelListener implements SinaPlugin.RequestCallback {

    final SinaPlugin plugin;

    SinaPanelListener(SinaPlugin sinaplugin) {
        super();
        this.plugin = sinaplugin;
    }

    private void handlePanelResult(boolean successful, String data) {
        if (successful) {
            plugin.showPanel(data);
        } else {
            Map data0 = new HashMap();
            data0.put("extra_info", plugin.extraInfo);
            final PluginResult lait = new PluginResult(PluginResult.Status.ERROR, data0);
            plugin.post(new SinaPanelErrorTask(this, lait));
        }
    }

    @Override
    public void onResult(boolean successful, String text, Object data) {
        // On success, data must be a String; it is handed to showPanel unchanged.
        String result = (String) data;
        if (successful) {
            plugin.showPanel(result);
        } else {
            // The error result carries only extra_info, no message text.
            Map data0 = new HashMap();
            data0.put("extra_info", plugin.extraInfo);
            PluginResult lait = new PluginResult(PluginResult.Status.ERROR, data0);
            plugin.post(new SinaPanelErrorTask(this, lait));
        }
    }
}
