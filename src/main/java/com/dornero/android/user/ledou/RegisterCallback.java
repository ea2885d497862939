/*
 * After a registration succeeds, it continues to loginDirectly. A failure ends the sign-in through
 * LoginCallback.fail, which closes the dialogs and the loading bar and reports ERROR.
 */
package com.dornero.android.user.ledou;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

/**
 * A registered account signs in.
 */
final class RegisterCallback implements RequestCallback {

    final LedouPlugin plugin;

    RegisterCallback(LedouPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onSuccess(Object response) {
        plugin.loginDirectly();
    }

    @Override
    public final void onError(ServerError error) {
        LoginCallback.fail(plugin, error);
    }
}
