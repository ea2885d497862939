/*
 * Holds one process-wide debug switch, off until setDebug changes it.
 */
package com.s1.lib.request;

public final class DebugFlags {

    public static boolean debug = false;

    public static void setDebug(boolean debug) {
        DebugFlags.debug = debug;
    }
}
