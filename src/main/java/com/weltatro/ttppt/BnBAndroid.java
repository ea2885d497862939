/*
 * The game's activity: its class loads the native game library before any instance exists, then
 * onCreate starts the Skynet SDK, sets up the purchase bridge and the JNI helper with Handlers on
 * the main thread, and gives the native side the device id and a statistics context. The helper's
 * handler opens the URL of message 1 with ACTION_VIEW.
 */
package com.weltatro.ttppt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dornero.android.Skynet;
import com.s1.lib.util.DeviceUtils;
import com.weltatro.ttppt.iap.DSInPurchase;

/**
 * The game's activity: loads the native game, starts the SDK and joins the game's bridges to it.
 */
public class BnBAndroid extends Activity {

    static {
        System.loadLibrary("bnbgame");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Skynet.initialize(this);

        new DSInPurchase(this);
        DSInPurchase.init(new Handler());
        JniBnBHelper.init(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != 1) {
                    return false;
                }
                // what 1: goToComment's URL
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj)));
                return true;
            }
        }));
        // getUdid falls back to a random id it keeps when ANDROID_ID is null, so the native side
        // always gets a value.
        JniBnBHelper.setDevieId(DeviceUtils.getUdid(this));
        UmengStatistics.InitCtx(this);
    }
}
