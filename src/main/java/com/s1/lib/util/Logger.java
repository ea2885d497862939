/*
 * Thin wrappers over android.util.Log at three levels; each passes the message through
 * String.valueOf, so a null message logs as "null".
 */
package com.s1.lib.util;

import android.util.Log;

public final class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
