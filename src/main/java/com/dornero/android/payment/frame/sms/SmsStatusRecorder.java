/*
 * Keeps one failure count per method id in the private p_sms_status preferences, under keys such
 * as failures_7. record adds to it, and SmsFilter compares it with SmsConfig.maxFailures.
 */
package com.dornero.android.payment.frame.sms;

import android.content.Context;
import android.content.SharedPreferences;

import com.s1.lib.internal.ConfigManager;

/**
 * Counts, for each method, the SMS payments whose SMS status was a failure (not 0).
 */
public final class SmsStatusRecorder {

    private static SharedPreferences preferences() {
        return ConfigManager.getInstance().getContext().getSharedPreferences("p_sms_status", Context.MODE_PRIVATE);
    }

    public static void record(int status, int method, float price) {
        // Status 0 is a success and changes nothing. The price is not used, and no code here
        // lowers a count.
        if (status != 0) {
            preferences().edit().putInt("failures_" + method, failures(method) + 1).commit();
        }
    }

    static int failures(int method) {
        return preferences().getInt("failures_" + method, 0);
    }
}
