package com.dornero.android.payment.frame.sms;

import com.dornero.android.payment.frame.filter.FilterInput;

/**
 * Filters an SMS method when the device can not send SMS, or when its SMS payments failed too
 * often.
 */
public class SmsFilter {

    private final FilterInput input;

    public SmsFilter(FilterInput input) {
        this.input = input;
    }

    public boolean isFiltered() {
        return !SmsController.getInstance().isReady()
                || SmsStatusRecorder.failures(input.method.methodId) >= SmsConfig.maxFailures;
    }
}
