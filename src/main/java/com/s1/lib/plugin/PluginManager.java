package com.s1.lib.plugin;

import android.content.Context;
import android.util.Log;

import com.s1.lib.internal.ConfigManager;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * Loads the plug-ins that the plug-in list asset names, one "name=class" a line, in its order. Each
 * is created once (a class with a static getInstance() gives its singleton), then each is given
 * onInitialize(applicationContext). A class that this build lacks is left out.
 */
public final class PluginManager {

    private static final String TAG = "PluginManager";

    static final String PLUGIN_LIST = "skynet/plugins.txt";

    private static PluginManager instance;

    private final LinkedHashMap<String, PluginDescriptor> descriptors = new LinkedHashMap<String, PluginDescriptor>();

    private PluginManager() {
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new PluginManager();
            instance.load(context.getApplicationContext());
        }
        return instance;
    }

    private void load(Context applicationContext) {
        String list = ConfigManager.getInstance(applicationContext).readAsset(PLUGIN_LIST);
        for (String line : list.split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            PluginDescriptor descriptor = new PluginDescriptor(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            try {
                descriptor.instance = create(Class.forName(descriptor.className));
                descriptors.put(descriptor.name, descriptor);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "plug-in " + descriptor.name + " is not in this build: " + descriptor.className);
            } catch (Exception e) {
                throw new RuntimeException("can not create plug-in " + descriptor.name, e);
            }
        }
        // Created first and initialized after, so that a plug-in may look up another in its
        // onInitialize.
        for (PluginDescriptor descriptor : descriptors.values()) {
            descriptor.instance.initialize(applicationContext);
        }
    }

    private static Plugin create(Class<?> cls) throws Exception {
        try {
            Method getInstance = cls.getMethod("getInstance");
            return (Plugin) getInstance.invoke(null);
        } catch (NoSuchMethodException e) {
            return (Plugin) cls.newInstance();
        }
    }

    /**
     * Returns null for a name that no loaded plug-in has.
     */
    public Object getPlugin(String name) {
        PluginDescriptor descriptor = descriptors.get(name);
        return descriptor == null ? null : descriptor.instance;
    }

    public PluginDescriptor getDescriptor(String name) {
        return descriptors.get(name);
    }

    /**
     * The loaded plug-ins, in the list's order.
     */
    public Iterable<PluginDescriptor> getDescriptors() {
        return descriptors.values();
    }
}
