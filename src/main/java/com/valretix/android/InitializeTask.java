/*
 * Runnable that stores the app key in ConfigStore, loads the plugins, calls the ad plugin's
 * initialize with the activity and key, sets ValretixAd.initFinished and then posts the listener
 * call to ValretixAd.mainHandler so it runs on the main looper thread. All inputs are fixed at
 * construction, so run needs nothing from the thread that executes it.
 */
package com.valretix.android;

import android.app.Activity;

import com.s1.lib.internal.ConfigStore;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.interfaces.AdPluginInterface;

/**
 * Standalone task that runs the same steps as the initialization task in ValretixAd.startInitialize:
 * store the app key, load the plugins, initialize the ad plugin, mark init finished, then notify
 * on the UI thread.
 */
final class InitializeTask implements Runnable {
    InitializeTask(Activity activity, String appKey, boolean ignoreErrors, ValretixAd.InitializeListener listener) {
        this.activity = activity;
        this.appKey = appKey;
        this.ignoreErrors = ignoreErrors;
        this.listener = listener;
    }

    final Activity activity;
    final String appKey;
    final boolean ignoreErrors;
    final ValretixAd.InitializeListener listener;

    public final void run() {
        ConfigStore config = ConfigStore.getInstance(this.activity);
        config.put("consumer_key", this.appKey);
        config.commit();
        PluginManager.getInstance(this.activity).loadPlugins();
        // With ignoreErrors set, any exception from looking up, casting or invoking the ad plugin
        // is printed and the task still sets initFinished and notifies the listener; otherwise the
        // exception leaves run, initFinished stays false and the listener is never called.
        if (this.ignoreErrors) {
            try {
                ((AdPluginInterface) PluginManager.getInstance(null).getPlugin("ad")).invoke("initialize", new Class[]{Activity.class, String.class}, new Object[]{this.activity, this.appKey});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ((AdPluginInterface) PluginManager.getInstance(null).getPlugin("ad")).invoke("initialize", new Class[]{Activity.class, String.class}, new Object[]{this.activity, this.appKey});
        }
        ValretixAd.initFinished = true;
        ValretixAd.mainHandler.post(new Runnable() {
            public final void run() {
                if (listener != null) {
                    listener.onInitializeFinish();
                }
            }
        });
    }
}
