package com.dornero.android.payment.frame.sms;

import android.text.TextUtils;

import com.s1.lib.internal.ConfigManager;

/**
 * The SMS rules: how many failed SMS payments filter a method out (the sms_max_failures setting,
 * 3 when it is not set).
 */
public final class SmsConfig {

    static int maxFailures = 3;

    public static void init() {
        String max = ConfigManager.getInstance().getString("sms_max_failures");
        if (!TextUtils.isEmpty(max)) {
            maxFailures = Integer.parseInt(max);
        }
    }
}
