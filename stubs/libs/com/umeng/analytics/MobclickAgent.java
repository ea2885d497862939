package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Umeng analytics SDK (the served one lacks onEventBegin, onEventEnd and
 * onEventDuration): it sends nothing and records the events it is given, one line each.
 */
public final class MobclickAgent {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String id) {
        events.add("event " + id);
    }

    public static void onEvent(Context context, String id, String label) {
        events.add("event " + id + " " + label);
    }

    public static void onEventBegin(Context context, String id) {
        events.add("begin " + id);
    }

    public static void onEventEnd(Context context, String id) {
        events.add("end " + id);
    }

    public static void onEventDuration(Context context, String id, String label, long duration) {
        events.add("duration " + id + " " + label + " " + duration);
    }
}
