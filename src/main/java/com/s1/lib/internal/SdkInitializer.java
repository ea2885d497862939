package com.s1.lib.internal;

import android.content.Context;

import com.calbedex.track.CalbeDexAPI;

/**
 * What the SDK starts on the release platform: the tracker.
 */
public final class SdkInitializer {

    public static void initialize(Context context) {
        CalbeDexAPI.init(context);
    }
}
