package com.dornero.android.payment.frame.filter;

import android.content.Context;

import com.s1.lib.util.DeviceUtils;

/**
 * Filters a method that needs the network when there is none.
 */
public class NetworkFilter {

    private final FilterInput input;

    private final Context context;

    public NetworkFilter(FilterInput input, Context context) {
        this.input = input;
        this.context = context;
    }

    public boolean isFiltered() {
        return !DeviceUtils.isNetworkAvailable(context);
    }
}
