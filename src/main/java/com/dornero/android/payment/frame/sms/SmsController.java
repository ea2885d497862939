/*
 * Holds one shared flag, set by start from the SIM state, that SmsFilter reads through isReady.
 * Until start runs, the flag stays false, so every SMS method is filtered.
 */
package com.dornero.android.payment.frame.sms;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.s1.lib.internal.ConfigManager;

/**
 * Whether this device can pay by SMS: it has a SIM that is ready.
 */
public final class SmsController {

    private static final SmsController INSTANCE = new SmsController();

    private boolean ready;

    public static SmsController getInstance() {
        return INSTANCE;
    }

    public void start() {
        Context context = ConfigManager.getInstance().getContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not ready.
        ready = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    boolean isReady() {
        return ready;
    }
}
