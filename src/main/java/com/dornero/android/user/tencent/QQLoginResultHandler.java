/*
 * Chains QQ login. When fetching the Tencent session succeeded and the plugin's static session is
 * set, it logs in to the app server with that session. Otherwise it reports a bare ERROR to the
 * caller's handler, if there is one.
 */
package com.dornero.android.user.tencent;

import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;

 final class QQLoginResultHandler implements PluginResultHandler {
  final PluginResultHandler handler;
  final TencentUserPlugin plugin;

  QQLoginResultHandler(TencentUserPlugin tencentUserPlugin, PluginResultHandler resultHandler)
  {
    plugin = tencentUserPlugin;
    handler = resultHandler;
  }

  @Override
  public void onHandlePluginResult(PluginResult pluginResult)
  {
    if ((pluginResult.getStatus() != PluginResult.Status.OK) || (TencentUserPlugin.session == null))
    {
      if (handler != null)
        handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR));
      return;
    }
    plugin.loginByTencent(TencentUserPlugin.session, handler);
  }
}
