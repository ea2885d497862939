package com.dornero.android.payment.frame;

/**
 * Fetches the server's day and month limits of the methods, keeps them encrypted
 * ("p_server_limit") and applies the kept ones.
 */
final class LimitFetchTask implements Runnable {

    @Override
    public final void run() {
        PriorityFetchTask.fetchAndKeep("pay/limits", "p_server_limit");
        MethodsSyncer.applyLimits(MethodsSyncer.readLimitCache(PaymentPlugin.getInstance().getApplicationContext()));
    }
}
