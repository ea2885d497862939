/*
 * Handles the result of the request that fetches Sina panel content. On success it passes the
 * returned string to the plugin's showPanel, and on failure it posts an ERROR result that carries
 * extraInfo.
 */
package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

final class SinaPanelListener implements SinaPlugin.RequestCallback {

    final SinaPlugin plugin;

    SinaPanelListener(SinaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Branches the same way as onResult, with the data already typed as a String.
     */
    private void handlePanelResult(boolean successful, String data) {
        if (successful) {
            plugin.showPanel(data);
        } else {
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("extra_info", plugin.extraInfo);
            final PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR, extras);
            plugin.post(new SinaPanelErrorTask(this, errorResult));
        }
    }

    @Override
    public void onResult(boolean successful, String text, Object data) {
        // data must be a String, or the cast throws.
        String result = (String) data;
        if (successful) {
            plugin.showPanel(result);
        } else {
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("extra_info", plugin.extraInfo);
            PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR, extras);
            plugin.post(new SinaPanelErrorTask(this, errorResult));
        }
    }
}
