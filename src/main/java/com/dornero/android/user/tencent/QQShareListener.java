/*
 * Listener for a QQ share. Every outcome deletes the temporary share image at the plugin's static
 * tempImagePath and logs the event. An error also shows a toast that includes the error message.
 */
package com.dornero.android.user.tencent;

import com.s1.lib.util.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

final class QQShareListener implements IUiListener {
    final QQShareTask task;
    
    QQShareListener(QQShareTask task) {
        this.task = task;
    }
    
    public void onCancel() {
        task.plugin.deleteImageFile(TencentUserPlugin.tempImagePath);
        Logger.debug("QQSharePlugin", "onCancel");
    }
    
    public void onComplete(Object value) {
        task.plugin.deleteImageFile(TencentUserPlugin.tempImagePath);
        // The completion value is only logged; nothing is reported back to the sharing caller.
        if (value != null) {
            Logger.debug("QQSharePlugin", "onComplete: " + value.toString());
        }
    }
    
    public void onError(UiError uierror) {
        task.plugin.deleteImageFile(TencentUserPlugin.tempImagePath);
        Logger.debug("QQSharePlugin", "onError: " + uierror.errorMessage);
        task.plugin.makeToast("非常抱歉，无法分享QQ。" + uierror.errorMessage);
    }
}
