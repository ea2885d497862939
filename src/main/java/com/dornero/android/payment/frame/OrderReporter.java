/*
 * recordOrder flattens a transaction bundle into JSON, tags it with the payment plug-in's class
 * name and stores it in p_order_records. If the user plug-in reports a signed-in player, it then
 * starts an upload. uploadRecords reads every stored row in id order on the worker pool and posts
 * them as one JSON array. On an answer without error it deletes the rows up to the last id it
 * read.
 */
package com.dornero.android.payment.frame;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.s1.lib.db.DbHandler;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ServerError;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.interfaces.PaymentInterface;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each paid order, and reports the kept ones to the server at once while the player is signed
 * in, else after the next sign-in.
 */
final class OrderReporter {

    static void recordOrder(Bundle transaction, PaymentInterface paymentPlugin) {
        try {
            JSONObject order = toJson(transaction);
            // A null plug-in is recorded as "" rather than being left out.
            order.put("plugin", paymentPlugin == null ? "" : paymentPlugin.getClass().getSimpleName());
            PaymentPlugin payment = PaymentPlugin.getInstance();
            payment.getHandler().execSQL("INSERT INTO p_order_records(_json) VALUES(?)",
                    new Object[] {order.toString()});
            if (((UserInterface) PluginManager.getInstance(null).getPlugin("user")).isAuthorized()) {
                uploadRecords(payment.getHandler(), payment.getApplicationContext());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject toJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested bundles become nested JSON objects, recursively. Other values go to
            // JSONObject.put as they are.
            json.put(key, value instanceof Bundle ? toJson((Bundle) value) : value);
        }
        return json;
    }

    /**
     * Sends the kept orders on the worker pool and forgets those the server took.
     */
    static void uploadRecords(final DbHandler database, Context context) {
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JSONArray records = new JSONArray();
                // A value of -1 marks an empty table, because AUTOINCREMENT ids start at 1.
                long lastId = -1;
                Cursor c = database.rawQuery("SELECT _id, _json FROM p_order_records ORDER BY _id", null);
                try {
                    while (c.moveToNext()) {
                        lastId = c.getLong(0);
                        records.put(new JSONObject(c.getString(1)));
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } finally {
                    c.close();
                }
                if (lastId < 0) {
                    return;
                }
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("records", records.toString());
                // This request blocks, which is acceptable because it already runs on a pool
                // thread.
                Object response = RequestManager.requestSync("POST", "pay/order_records", params, 0, null, 30000L);
                if (!(response instanceof ServerError)) {
                    // Deleting up to lastId, rather than clearing the table, keeps orders inserted
                    // after the read. A failed post deletes nothing, so those orders are sent
                    // again next time.
                    database.execSQL("DELETE FROM p_order_records WHERE _id <= ?", new Object[] {lastId});
                }
            }
        });
    }
}
