/*
 * Reports a cancelled Sina authorization dialog by posting a CANCEL result that holds the plugin's
 * extraInfo, together with the cancelled dialog.
 */
package com.dornero.android.user.sina;

import android.content.DialogInterface;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

final class SinaAuthCancelListener implements DialogInterface.OnCancelListener {
    final SinaAuthDialogListener parent;

    SinaAuthCancelListener(SinaAuthDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("extra_info", parent.plugin.extraInfo);
        PluginResult result = new PluginResult(PluginResult.Status.CANCEL, extras);
        // Posting the task hands it both the dialog and the result.
        parent.plugin.post(new SinaAuthCancelTask(this, dialog, result));
    }
}
