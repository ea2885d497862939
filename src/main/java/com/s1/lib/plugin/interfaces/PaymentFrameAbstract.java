/*
 * Base for the payment frame plug-in that PluginManager loads like any other; purchases and redeem
 * codes report their outcome through a PluginResultHandler, while purchased state, total paid
 * amount and a product's givens are answered directly.
 */
package com.s1.lib.plugin.interfaces;

import android.app.Activity;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResultHandler;

/**
 * The payment frame ("payment"): products, their purchase and redeem codes.
 */
public abstract class PaymentFrameAbstract extends Plugin {

    public abstract void purchaseProduct(Activity activity, String identifier, String extraInfo, String channel,
            PluginResultHandler callback);

    public abstract boolean isProductPurchased(String productIdentifier);

    public abstract void showRedeemView(Activity activity, PluginResultHandler callback);

    public abstract float getTotalPaidAmount();

    public abstract String getGivensForProduct(String productIdentifier);
}
