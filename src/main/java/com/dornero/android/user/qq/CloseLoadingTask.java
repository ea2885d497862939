package com.dornero.android.user.qq;

/**
 * Closes the loading bar, if one is open.
 */
final class CloseLoadingTask implements Runnable {

    final QQPlugin plugin;

    CloseLoadingTask(QQPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        if (plugin.loadingDialog != null) {
            plugin.loadingDialog.dismiss();
            plugin.loadingDialog = null;
        }
    }
}
