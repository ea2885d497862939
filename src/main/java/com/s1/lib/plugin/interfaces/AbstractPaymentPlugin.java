package com.s1.lib.plugin.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResultHandler;

import java.util.HashMap;

/**
 * A payment method: the pay screen hands it the product's parameters and waits for its result.
 */
public abstract class AbstractPaymentPlugin extends Plugin implements PaymentInterface {

    public abstract void pay(HashMap<String, Object> params, PluginResultHandler resultHandler);

    @Override
    public boolean isEnabled() {
        return true;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onDestroy(Activity activity) {
    }

    /**
     * For a method that pays through another activity: whether its result says paid.
     */
    public boolean isTransactionSuccess(int requestCode, int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK;
    }
}
