/*
 * Uploads one game-data blob from an executor thread. The bytes go as a text/plain body with the
 * key name as a parameter, and UploadCallback reports the outcome through this task's callback
 * field.
 */
package com.dornero.android.game;

import com.s1.lib.internal.RequestManager;
import com.s1.lib.plugin.PluginResultHandler;

import java.util.HashMap;

final class UploadTask implements Runnable {

    final GamePlugin plugin;
    final String keyName;
    final byte[] content;
    final PluginResultHandler callback;

    UploadTask(GamePlugin plugin, String keyName, byte[] content, PluginResultHandler cb) {
        this.plugin = plugin;
        this.keyName = keyName;
        this.content = content;
        this.callback = cb;
    }

    @Override
    public final void run() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("keyname", keyName);

        // The outcome arrives asynchronously through UploadCallback, not as a return value of run.
        RequestManager.requestRaw("text/plain", content,
                "players/upload_game_archive",
                257, params, new UploadCallback(this));
    }
}
