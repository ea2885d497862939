package com.dornero.android.payment.frame;

import com.dornero.android.payment.frame.bean.Payment;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestManager;

import java.util.HashMap;

/**
 * Creates orders on the server for the methods that need one before paying.
 */
public final class OrderService {

    private static HashMap<String, Object> appParams;

    /**
     * Gathers the app's part of every order, once.
     */
    public static synchronized void init() {
        if (appParams == null) {
            appParams = new HashMap<String, Object>();
            appParams.put("app_key", ConfigManager.getInstance().getString("consumer_key"));
            appParams.put("channel_id", ConfigManager.getInstance().getChannelId());
        }
    }

    /**
     * The callback gets the Payment with the order's id.
     */
    public static void createOrder(int methodId, int orderType, float price, HashMap<String, Object> params,
            RequestCallback callback) {
        HashMap<String, Object> order = new HashMap<String, Object>(appParams);
        order.putAll(params);
        order.put("method", methodId);
        order.put("order_type", orderType);
        order.put("price", price);
        RequestManager.request("POST", "pay/orders", order, 0, Payment.class, callback);
    }
}
