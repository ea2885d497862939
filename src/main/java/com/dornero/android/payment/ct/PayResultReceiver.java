package com.dornero.android.payment.ct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the carrier SDK's broadcast of the SMS it sent, and keeps its result code.
 */
final class PayResultReceiver extends BroadcastReceiver {

    final TelecomPlugin plugin;

    PayResultReceiver(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.code = getResultCode();
    }
}
