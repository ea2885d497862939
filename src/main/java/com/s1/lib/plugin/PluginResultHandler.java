/*
 * The callback through which plug-ins hand a PluginResult back to their caller.
 */
package com.s1.lib.plugin;

public interface PluginResultHandler {

    void onHandlePluginResult(PluginResult result);
}
