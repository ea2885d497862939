package com.dornero.android.weixin;

import android.content.Context;
import android.content.SharedPreferences;

import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The server's time, {"result": {"time": ms}}, after a share: the first share of the server's day
 * gets its reward, and the game is told by the rewards broadcast. The device's clock plays no part.
 */
final class ServerTimeListener implements RequestCallback {

    final WeixinPlugin plugin;

    ServerTimeListener(WeixinPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onSuccess(Object response) {
        long time;
        try {
            time = new JSONObject((String) response).getJSONObject("result").getLong("time");
        } catch (Exception e) {
            return;
        }
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
        SharedPreferences rewards = ConfigManager.getInstance().getContext()
                .getSharedPreferences("weixin_rewards", Context.MODE_PRIVATE);
        if (!day.equals(rewards.getString("day", null))) {
            rewards.edit().putString("day", day).commit();
            plugin.sendRewardsGotBroadcast(1);
        }
    }

    @Override
    public final void onError(ServerError error) {
    }
}
