package com.dornero.android.payment.frame.filter;

import android.text.TextUtils;

/**
 * Filters a method that serves only some SIM carriers when this device's SIM is not one of them.
 */
public class SimFilter {

    private final FilterInput input;

    private final String simInfo;

    /**
     * simInfo: the SIM's carrier as DeviceUtils.getSimInfo gives it.
     */
    public SimFilter(FilterInput input, String simInfo) {
        this.input = input;
        this.simInfo = simInfo;
    }

    public boolean isFiltered() {
        String supported = input.method.supportedSimType;
        if (TextUtils.isEmpty(supported)) {
            return false;
        }
        return TextUtils.isEmpty(simInfo) || !supported.contains(simInfo);
    }
}
