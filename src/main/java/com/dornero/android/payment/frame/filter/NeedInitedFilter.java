/*
 * Looks up the method's plug-in by name and filters the method when that plug-in is missing or has
 * no application context yet.
 */
package com.dornero.android.payment.frame.filter;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginManager;

/**
 * Filters a method whose plug-in has not been initialized.
 */
public class NeedInitedFilter {

    private final FilterInput input;

    public NeedInitedFilter(FilterInput input) {
        this.input = input;
    }

    public boolean isFiltered() {
        Plugin plugin = (Plugin) PluginManager.getInstance(null).getPlugin(input.method.pluginName);
        return plugin == null || plugin.getApplicationContext() == null;
    }
}
