/*
 * Routes a payment request to one of two carrier billing SDKs. pay wraps the request in a PayTask
 * that runs on the main looper after 100 ms. payInner checks ctCode and registers a broadcast
 * receiver on the application context. It then calls either SMS.checkFee or EgamePay.pay, with a
 * callback built from this plugin and the result handler. The static useSms flag picks both the
 * SDK and the broadcast action the receiver listens for; it starts true and isEnabled sets it to
 * false. unregisterSmsReceiver releases the receiver and reports an event while code is 888.
 */
package com.dornero.android.payment.ct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.egame.terminal.smspay.EgamePay;
import cn.game189.sms.SMS;

import com.calbedex.track.CalbeDexAPI;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ResourceLoader;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.AbstractPaymentPlugin;

import java.util.HashMap;

/**
 * Telecom Payment implements.
 * pay(HashMap<String, Object>, PluginResultHandler);
 * reads the parameters ctCode, context, isRepeat, name and desc.
 */
public class TelecomPlugin extends AbstractPaymentPlugin {

    private static final String TAG = "TelecomPlugin";

    /**
     * Static, so every instance shares it; once isEnabled has run on any instance, later payments
     * go through EgamePay.
     */
    private static boolean useSms = true;
    private ResourceLoader resourceLoader;
    private BroadcastReceiver smsReceiver;

    public String getString(String name) {
        return resourceLoader.getString(name);
    }

    @Override
    protected void onInitialize(Context context) {
        resourceLoader = new ResourceLoader(context);
        resourceLoader.load("skynet/payment/ct");
    }

    @Override
    public boolean isEnabled() {
        // Side effect: any call switches later payments to EgamePay and changes the action
        // registerSmsReceiver listens for.
        useSms = false;
        return true;
    }

    /**
     * ctCode must not be empty, otherwise not_supported is reported.
     */
    final void payInner(HashMap<String, Object> para, PluginResultHandler resultHandler) {
        // Reported on every call before the ctCode check, so rejected requests are counted as
        // well.
        CalbeDexAPI.onActionReportEvent( 160030);
        String code = (String) para.get("ctCode");

        // isEmpty is true for both a missing key (null) and an empty string; either one ends the
        // call with not_supported.
        if (TextUtils.isEmpty(code)) {
            if (resultHandler != null) {
                resultHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR,
                        "not_supported"));
            }
            return;
        }

        // The "context" entry must be an Activity or null; any other type throws
        // ClassCastException here.
        Activity context = (Activity) para.get("context");

        if (ServerConfig.verbose)
            Log.i(TAG, "pay");
        // Registered before either SDK call, with the action that matches the current useSms path.
        this.registerSmsReceiver();
        if (useSms) {
            // Passed on as a Boolean object, so a missing "isRepeat" entry reaches checkFee as
            // null.
            Boolean isMonthlyPay = (Boolean) para.get("isRepeat");
            String name = (String) para.get("name");
            String showMessage = (String) para.get("desc");
            String title = resourceLoader.getString("tips_purchase_ok");
            SMS.checkFee(name, context, new SmsFeeCallback(this, resultHandler), code, showMessage, title, isMonthlyPay);
        } else {
            EgamePay.pay(context, code, new EgamePayCallback (this, resultHandler));
        }
    }

    /**
     * Runs the payment on the main looper after a short delay.
     */
    @Override
    public void pay(final HashMap<String, Object> para, final PluginResultHandler resultHandler) {
        // pay returns at once; the work runs on the main thread about 100 ms later, and results
        // come back only through resultHandler.
        new Handler(Looper.getMainLooper()).postDelayed(
                new PayTask (this, para, resultHandler), 100);
    }

    private void registerSmsReceiver() {
        // The receiver object is reused across payments, but registerReceiver is called again on
        // each one with a new filter.
        if (smsReceiver == null) {
            smsReceiver = new PayResultReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        if (useSms) {
            filter.addAction("EGAME_SMS_SENT");
        } else {
            filter.addAction("com.egame.opengameaction");//这里填写回掉消息，SDK不通知则不需要
        }
        Context context = getApplicationContext();
        context.registerReceiver(smsReceiver, filter);
    }

    int code = 888;

    final void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            Context context = getApplicationContext();
            // Android throws IllegalArgumentException for a receiver that is not registered; any
            // such exception is ignored here.
            try {
				context.unregisterReceiver(smsReceiver);
			} catch (Exception e) {
			}
            // Cleared even if unregistering failed, so the next registerSmsReceiver builds a new
            // receiver.
            smsReceiver = null;
        }

        // code starts at 888, so the event is sent after unregistering as long as it still holds
        // that value.
        if (code == 888) {
            CalbeDexAPI.onActionReportEvent(160033);
        }
    }
}
