package com.dornero.android.payment.frame;

import android.preference.PreferenceManager;

import com.s1.lib.crypto.StringCipher;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;

/**
 * Fetches the server's list of methods and their priorities, keeps it encrypted
 * ("p_server_list") and applies it.
 */
final class PriorityFetchTask implements Runnable {

    @Override
    public final void run() {
        if (fetchAndKeep("pay/priority", "p_server_list")) {
            MethodsSyncer.getServerFlag();
        }
    }

    /**
     * Fetches one of the server's lists for this app and keeps its answer encrypted under the
     * key; false when the server gave none.
     */
    static boolean fetchAndKeep(String path, String key) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app_key", ConfigManager.getInstance().getString("consumer_key"));
        params.put("channel_id", ConfigManager.getInstance().getChannelId());
        Object response = RequestManager.requestSync("GET", path, params, 0, null, 30000L);
        if (response instanceof ServerError) {
            return false;
        }
        PreferenceManager.getDefaultSharedPreferences(PaymentPlugin.getInstance().getApplicationContext()).edit()
                .putString(key, new StringCipher(MethodsSyncer.CIPHER_KEY).encrypt((String) response)).commit();
        return true;
    }
}
