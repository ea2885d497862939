package com.dornero.android.payment.frame.filter;

import com.s1.lib.plugin.PluginManager;

/**
 * Filters a method whose plug-in this build does not have.
 */
public class ExistenceFilter {

    private final FilterInput input;

    public ExistenceFilter(FilterInput input) {
        this.input = input;
    }

    public boolean isFiltered() {
        return PluginManager.getInstance(null).getPlugin(input.method.pluginName) == null;
    }
}
