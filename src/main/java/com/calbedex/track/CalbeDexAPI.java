/*
 * Each report is built from a type, an event id, the app's consumer key and the device's id, and
 * is posted from the shared worker pool, so the caller never waits on the network. init keeps the
 * only state, the single monitor. The report methods don't read that monitor, so they work whether
 * or not init has run.
 */
package com.calbedex.track;

import android.content.Context;

import com.calbedex.core.Request;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.ThreadPool;

import java.util.HashMap;

/**
 * The event tracker: each report goes to the tracking server's "track" path on the worker pool.
 */
public final class CalbeDexAPI {

    private static TopActivityMonitor monitor;

    /**
     * Starts watching whether the game's activities are on top, once.
     */
    public static synchronized void init(Context context) {
        if (monitor == null) {
            monitor = new TopActivityMonitor(context);
            monitor.start();
        }
    }

    public static void onActionReportEvent(int eventId) {
        report("event", eventId, null);
    }

    public static void reportBackground() {
        report("background", 0, null);
    }

    public static void reportForeground(Request.Callback callback) {
        report("foreground", 0, callback);
    }

    /**
     * eventId is 0 for background and foreground reports. A given callback runs on the pool thread
     * that sent the request, not on the caller's thread.
     */
    private static void report(String type, int eventId, final Request.Callback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("event_id", eventId);
        params.put("app_key", ConfigManager.getInstance().getString("consumer_key"));
        params.put("udid", ConfigManager.getInstance().getUuid());
        final Request request = new Request(ServerConfig.statUrl + "track", params);
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                request.send(callback);
            }
        });
    }
}
