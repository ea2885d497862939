package com.s1.lib.internal;

import android.app.Activity;
import android.content.Context;

import com.s1.lib.util.DeviceUtils;
import com.s1.lib.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

/**
 * The SDK's settings, from the settings asset, and the values that the SDK keeps while it runs. A
 * value put under a setting's name stands for that setting.
 */
public final class ConfigManager {

    static final String SETTINGS_ASSET = "skynet/settings.properties";

    private static ConfigManager instance;

    private final Context context;

    private final Properties settings = new Properties();

    private final HashMap<String, Object> values = new HashMap<String, Object>();

    /** The SDK's activity on screen. */
    private Activity currentActivity;

    private ConfigManager(Context context) {
        this.context = context;
        try {
            settings.load(new StringReader(readAsset(SETTINGS_ASSET)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * getInstance(Context) must have run first.
     */
    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * A setting, or "" when it is not set.
     */
    public String getString(String key) {
        Object value = get(key);
        return value != null ? String.valueOf(value) : settings.getProperty(key, "");
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * The text of an asset, or "" when there is none.
     */
    public String readAsset(String path) {
        try {
            InputStream in = context.getAssets().open(path);
            try {
                return new String(FileUtils.readBytes(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Keeps the id of the payment transaction in progress; -1 when none is.
     */
    public void markTransaction(long transactionId) {
        put("transaction_id", transactionId);
    }

    public Context getContext() {
        return context;
    }

    public String getChannelId() {
        return getString("channel_id");
    }

    public String getSdkVersion() {
        return getString("sdk_version");
    }

    public String getUuid() {
        return DeviceUtils.getUdid(context);
    }

    /**
     * The signed-in player's id, or null.
     */
    public String getUserId() {
        return SessionStore.getInstance().getString("PID");
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
