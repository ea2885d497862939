package cn.game189.sms;

import android.app.Activity;

/**
 * Stand-in for China Telecom's SMS billing SDK, which is not to be had here: it sends no SMS and
 * answers unpaid. Only a test may set paid.
 */
public final class SMS {

    /** Set by tests alone. */
    public static boolean paid = false;

    public static void checkFee(String feeName, Activity activity, SMSListener listener, String code,
            String message, String title, Boolean monthly) {
        if (paid) {
            listener.smsOK(feeName);
        } else {
            listener.smsFail(feeName, -1);
        }
    }
}
