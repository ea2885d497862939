package com.dornero.android.user.tencent;

import android.app.Activity;
import android.os.Bundle;

/**
 * Runs shareToQQ on the ThreadPool executor with a listener that removes the temp image.
 */
final class QQShareTask implements Runnable {
    final TencentUserPlugin plugin;
    final Bundle bundle;
    final Activity activity;
    
    QQShareTask(TencentUserPlugin tencentUserPlugin, Activity activity, Bundle bundle) {
        this.plugin = tencentUserPlugin;
        this.activity = activity;
        this.bundle = bundle;
    }
    
    @Override
    public void run() {
        plugin.tencent.shareToQQ(activity, bundle,
                new QQShareListener(this));
    }
}
