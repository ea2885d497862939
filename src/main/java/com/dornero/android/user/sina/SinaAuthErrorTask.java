package com.dornero.android.user.sina;

import com.s1.lib.plugin.PluginResult;

/**
 * The auth page's address was not got: the player is told and the caller gets ERROR.
 */
final class SinaAuthErrorTask implements Runnable {

    final SinaAuthDialogListener listener;
    final PluginResult result;

    SinaAuthErrorTask(SinaAuthDialogListener listener, PluginResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.plugin.makeToast(listener.plugin.resourceLoader.getString("chat_login_fail"));
        listener.plugin.finish(result);
    }
}
