package com.dornero.android.user.sina;

import android.content.DialogInterface;

import com.s1.lib.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns cancelling the auth dialog into a CANCEL result carrying extra_info.
 */
final class SinaAuthCancelListener implements android.content.DialogInterface.OnCancelListener {
    final SinaAuthDialogListener parent;

    SinaAuthCancelListener(SinaAuthDialogListener sinaauthdialoglistener) {
        super();
        this.parent = sinaauthdialoglistener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Map data0 = new HashMap();
        data0.put("extra_info", parent.plugin.extraInfo);
        PluginResult lait0 = new PluginResult(PluginResult.Status.CANCEL, data0);
        // The dialog is passed to the task together with the result.
        parent.plugin.post(new SinaAuthCancelTask(this, dialog, lait0));
    }
}
