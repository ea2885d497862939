package cn.egame.terminal.smspay;

import android.app.Activity;

/**
 * Stand-in for China Telecom's carrier billing SDK, which is not to be had here: it charges
 * nothing and answers unpaid. Only a test may set paid.
 */
public final class EgamePay {

    /** Set by tests alone. */
    public static boolean paid = false;

    public static void pay(Activity activity, String code, EgamePayListener listener) {
        if (paid) {
            listener.paySuccess(code);
        } else {
            listener.payFailed(code, -1);
        }
    }
}
