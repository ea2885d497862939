package com.dornero.android.payment.frame;

import android.content.Context;

import com.s1.lib.util.DeviceUtils;

/**
 * Names the security apps on the device, reported with each paid order.
 */
public final class SecurityChecker {

    private static final String[][] KNOWN = {
        {"com.qihoo360.mobilesafe", "360"},
        {"com.tencent.qqpimsecure", "qqpimsecure"},
        {"com.lbe.security", "lbe"},
    };

    /**
     * The names joined by ',', or "" when none is installed.
     */
    public String detect(Context context) {
        StringBuilder found = new StringBuilder();
        for (String[] app : KNOWN) {
            if (DeviceUtils.isPackageInstalled(context, app[0])) {
                found.append(found.length() == 0 ? "" : ",").append(app[1]);
            }
        }
        return found.toString();
    }
}
