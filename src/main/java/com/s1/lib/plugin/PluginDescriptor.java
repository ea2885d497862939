package com.s1.lib.plugin;

/**
 * One entry of the plug-in list: its name, its class and the one instance made of it.
 */
public final class PluginDescriptor {

    final String name;
    final String className;
    Plugin instance;

    PluginDescriptor(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public Plugin getPluginInstance() {
        return instance;
    }
}
