/*
 * initialize reads the settings and server addresses, loads the plug-ins and calls onAppInit on
 * each plug-in that listens for it. Every other method looks up the "game" or "payment" plug-in by
 * name and forwards the call. Results come back through PluginResultHandler and become the game's
 * own callbacks, with OK on one side and every other status on the other. The forwarding methods
 * find their plug-ins through the same manager that initialize walks.
 */
package com.dornero.android;

import android.app.Activity;
import android.content.Context;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.plugin.PluginDescriptor;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.PaymentFrameAbstract;
import com.s1.lib.plugin.leisure.interfaces.GameAbstract;
import com.s1.lib.plugin.leisure.interfaces.OnAppInitListener;

/**
 * The SDK's face to the game: it starts the SDK, and hands each call to the plug-in that does it.
 */
public final class Skynet {

    public interface ExitCallback {
        void onExitConfirmed();

        void onExitCanceled();
    }

    public interface PurchaseCallback {
        void onPurchaseSucceeded(String identifier);

        /**
         * errorCode: the result's status, ERROR or CANCEL.
         */
        void onPurchaseFailed(String identifier, String errorCode);
    }

    public interface RedeemListener {
        void onRedeemSucceed(String productId);

        void onRedeemFail(String reason);
    }

    /**
     * Starts the SDK from the game's activity: its settings, its servers, its plug-ins, then tells
     * the plug-ins that listen for the start.
     */
    public static void initialize(Activity activity) {
        // Setup gets the application context, which outlives the activity. The activity itself
        // goes only to the listeners' onAppInit.
        Context context = activity.getApplicationContext();
        ConfigManager.getInstance(context);
        ServerConfig.init(context);
        ServerConfig.reload(context);
        // Every descriptor is checked, and a plug-in that doesn't implement OnAppInitListener is
        // skipped. So onAppInit reaches only the listeners, in the order the manager lists them.
        for (PluginDescriptor descriptor : PluginManager.getInstance(context).getDescriptors()) {
            if (descriptor.getPluginInstance() instanceof OnAppInitListener) {
                ((OnAppInitListener) descriptor.getPluginInstance()).onAppInit(activity);
            }
        }
    }

    /**
     * The plug-in named "game" is cast here, so a plug-in of another type under that name throws
     * ClassCastException on every forwarded call.
     */
    private static GameAbstract game() {
        return (GameAbstract) PluginManager.getInstance(null).getPlugin("game");
    }

    private static PaymentFrameAbstract payment() {
        return (PaymentFrameAbstract) PluginManager.getInstance(null).getPlugin("payment");
    }

    public static boolean isOperaterVersion() {
        return game().isOperaterVersion();
    }

    public static boolean isSoundEnabled() {
        return game().isSoundEnabled();
    }

    public static void showExit(Activity activity, final ExitCallback callback) {
        game().showExit(activity, new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                // Only OK confirms the exit; any other status, such as ERROR or CANCEL, counts as
                // canceled.
                if (result.getStatus() == PluginResult.Status.OK) {
                    callback.onExitConfirmed();
                } else {
                    callback.onExitCanceled();
                }
            }
        });
    }

    public static boolean isProductPurchased(String identifier) {
        return payment().isProductPurchased(identifier);
    }

    public static void purchaseProduct(Activity activity, final String identifier, final PurchaseCallback callback) {
        payment().purchaseProduct(activity, identifier, "", "", new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                if (result.getStatus() == PluginResult.Status.OK) {
                    // The identifier comes from the call, not from the result, so each callback
                    // names the product that was asked for.
                    callback.onPurchaseSucceeded(identifier);
                } else {
                    callback.onPurchaseFailed(identifier, result.getStatus().name());
                }
            }
        });
    }

    public static void showRedeemView(Activity activity, final RedeemListener listener) {
        payment().showRedeemView(activity, new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                if (result.getStatus() == PluginResult.Status.OK) {
                    // On OK the result's message is passed on as the product id. RedeemRunnable
                    // sets that message to the redeemed product's identifier, and on failure the
                    // same field carries the reason.
                    listener.onRedeemSucceed(result.getMessage());
                } else {
                    listener.onRedeemFail(result.getMessage());
                }
            }
        });
    }
}
