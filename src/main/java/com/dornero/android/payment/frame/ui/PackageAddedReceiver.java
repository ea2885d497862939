/*
 * Waits for the related payment app to be installed and then resumes payment where pay() stopped.
 * Other package installs are ignored.
 */
package com.dornero.android.payment.frame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PackageAddedReceiver extends BroadcastReceiver {

    PackageAddedReceiver(SkynetPayActivity skynetPayActivity, String targetPackage) {
        activity = skynetPayActivity;
        this.targetPackage = targetPackage;
    }

    public final void onReceive(Context context, Intent intent) {
        // Package-added broadcasts carry data such as package:<name>. Stripping the scheme leaves
        // the bare name to compare with the one pay() found missing.
        String pkg = intent.getDataString().replace("package:", "");
        if (pkg.equals(targetPackage)) {
            if (activity.installPluginDialog != null) {
                try {
                    activity.installPluginDialog.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
                activity.installPluginDialog = null;
            }

            // commonPayAction is called directly rather than pay(), so the install check is not
            // repeated. The receiver stays registered until onDestroy.
            activity.commonPayAction();
        }
    }

    final SkynetPayActivity activity;
    final String targetPackage;
}
