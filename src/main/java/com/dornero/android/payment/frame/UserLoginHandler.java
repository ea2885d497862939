package com.dornero.android.payment.frame;

/**
 * After a sign-in, the server's lists of methods and limits are fetched again for the player.
 */
final class UserLoginHandler {

    static void handleLogin() {
        MethodsSyncer.startPriorityFetch();
        MethodsSyncer.startLimitFetch();
    }
}
