/*
 * Process-wide payment entry point that owns the item, method, given-item, database and
 * transaction managers built in onInitialize, and carries a purchase from request to result.
 * purchaseProduct gives each request an id and queues its callback. It then checks the item, asks
 * MethodsSyncer for allowed methods, picks the highest-priority one and starts the pay activity.
 * onTransactionFinished later takes the callback back by id, records a successful payment, marks
 * the item owned and reports the result. onInitialize must finish before purchases or queries,
 * since each manager field starts null.
 */
package com.dornero.android.payment.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.calbedex.track.CalbeDexAPI;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.db.DbHandler;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.ResourceLoader;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.PaymentFrameAbstract;
import com.s1.lib.plugin.interfaces.PaymentInterface;
import com.s1.lib.plugin.leisure.interfaces.OnAppInitListener;
import com.s1.lib.plugin.leisure.interfaces.OnLoginListener;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;
import com.dornero.android.payment.frame.bean.Item;
import com.dornero.android.payment.frame.bean.PaymentMethod;
import com.dornero.android.payment.frame.sms.SmsConfig;
import com.dornero.android.payment.frame.sms.SmsController;
import com.dornero.android.payment.frame.sms.SmsStatusRecorder;
import com.dornero.android.payment.frame.ui.SkynetPayActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PaymentPlugin extends PaymentFrameAbstract implements OnAppInitListener, OnLoginListener {

    private static final String TAG = "PaymentPlugin";

    private static PaymentPlugin instance;

    /**
     * Zero-length array used only as the monitor for creating the singleton.
     */
    private static final byte[] LOCK = new byte[0];

    /**
     * Static, so ids keep rising across purchases; the first id handed out is 10001.
     */
    private static int transactionCounter = 10000;

    /**
     * Creates the single instance on first call, checking again under LOCK so that only one
     * instance is built.
     */
    public static PaymentPlugin getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new PaymentPlugin();
                }
            }
        }

        return instance;
    }

    public Item findItemByIdentifier(String identifier) {
        return items.findByIdentifier(identifier);
    }

    public Item findItemByIndex(int location) {
        return items.findByIndex(location);
    }

    public ArrayList<Item> getItems() {
        return items.getItems();
    }

    private PaymentConfigReader methodManager;

    public ArrayList<PaymentMethod> getMethods() {
        return methodManager.getMethods();
    }

    public PaymentMethod getMethod(int method) {
        return methodManager.getMethod(method);
    }

    private GivensSyncer givenManager;

    private DbHandler database;

    private ResourceLoader resources;

    private ItemManager items;

    private TransactionQueue transactions;

    /**
     * Marker id for a result that has no queued purchase. A non-OK result carrying it only clears
     * the marked transaction and reports nothing.
     */
    public final static int NO_TRANSACTION = -211901085;

    private PaymentPlugin() {
    }

    /**
     * Synchronized so that the increment, the queue insert and the returned id stay paired. The
     * first call returns 10001, the next 10002.
     */
    private synchronized int enqueuePurchase(String identifier, PluginResultHandler callback) {
        transactionCounter++;
        transactions.add(transactionCounter, identifier, callback);
        return transactionCounter;
    }

    /**
     * Handle a payment flow result.
     */
    public void onTransactionFinished(PaymentInterface pi, Bundle transaction, PluginResult result) {
        int id = transaction.getInt("transaction_id");
        final int method = transaction.getInt("method");
        String ident = transaction.getString("identifier");
        float price = transaction.getFloat("price");

        PluginResult.Status status = result.getStatus();

        if (ServerConfig.verbose) {
            Log.i(TAG, "end transaction [id=" + id + ", method=" + method + ", identifier=" + ident + ", status="
                    + status + "]");
        }

        if (id == NO_TRANSACTION && status != PluginResult.Status.OK) {
            ConfigManager.getInstance().markTransaction(-1L);
            return;
        }

        // The callback is taken from the queue for every status, WAIT included, before the status
        // is examined.
        PluginResultHandler callback = transactions.remove(id);

        if (status == PluginResult.Status.OK) {
            Bundle infoBundle = transaction.getBundle("order_details");

            // On OK the transaction must carry an order_details bundle. It is extended with the
            // product id and the extra info from the latest purchase call.
            infoBundle.putString("product_id", transaction.getString("product_id"));
            infoBundle.putString("extral_info", extraInfo == null ? "" : extraInfo);

            if (infoBundle.containsKey("sms_statue")) {
                // sms_statue is stored as a string and must parse as a decimal integer.
                int sStatus = Integer.parseInt(infoBundle.getString("sms_statue"));
                SmsStatusRecorder.record(sStatus, method, price);
            }

            // Each success adds a row that getTotalPaidAmount later sums.
            String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date());
            database.execSQL("INSERT INTO p_paid_records(_date, _method, _amount_paid) VALUES(?, ?, ?)", new Object[] {
                    date, method, price
            });

            items.markOwned(ident);

            givenManager.markPurchased(ident);

            OrderReporter.recordOrder(transaction, pi);
        } else if (status == PluginResult.Status.WAIT) {
            if (ServerConfig.verbose) {
                Log.i(TAG, "wait server callback~");
            }
        }

        // The callback runs last, after the records and ownership are updated, so the handler
        // already sees the item as owned.
        if (callback != null) {
            callback.onHandlePluginResult(result);
        }
    }

    /**
     * Main entrance of Skynet payment framework.
     *
     * @param activity
     *            the calling activity
     * @param identifier
     *            the item identifier
     * @param extraInfo
     *            extra info about this payment
     * @param callback
     *            the callback
     */
    @Override
    public void purchaseProduct(Activity activity, String identifier, String extraInfo, String channel, PluginResultHandler callback) {
        Log.i(TAG, "purchaseProduct(Activity, String, String, String, PluginResultHandler)");

        Log.i(TAG, "identifier=" + identifier);

        // Reports a fixed event number before any checks, so it fires even for purchases that fail
        // below.
        CalbeDexAPI.onActionReportEvent(160001);

        // We need give a id for eventual callback identification.
        int id = enqueuePurchase(identifier, callback);

        if (ServerConfig.verbose) {
            Log.i(TAG, "begin transaction " + id + ", identifier=" + identifier);
        }

        // An unknown item, an owned item or an empty method list each remove the queued id, show a
        // toast and report straight to the callback. An owned item is reported as OK, not as an
        // error.
        Item item = findItemByIdentifier(identifier);

        if (item == null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, getString("payment_item_not_found"));
            transactions.remove(id);
            makeToast(result.getMessage());
            if (callback != null) {
                callback.onHandlePluginResult(result);
            }
            return;
        }

        if (item.isOwned) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, getString("product_already_owned"));
            transactions.remove(id);
            makeToast(result.getMessage());
            if (callback != null) {
                callback.onHandlePluginResult(result);
            }
            return;
        }

        MethodsSyncer ms = new MethodsSyncer(item);

        ArrayList<PaymentMethod> methodArrays = ms.getAvailableMethods();


        int c = methodArrays.size();

        if (c == 0) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, getString("no_propriate_pay_method"));
            transactions.remove(id);
            makeToast(result.getMessage());
            if (callback != null) {
                callback.onHandlePluginResult(result);
            }
            return;
        }

        // Keeps the method with the highest priority, and ties keep the earlier one. With
        // priorities 2, 5, 5 the second method is chosen.
        PaymentMethod preferredPayMethod = methodArrays.get(0);

        for (int i = 1; i < c; i++) {
            PaymentMethod po = methodArrays.get(i);
            if (preferredPayMethod.priority < po.priority) {
                preferredPayMethod = po;
            }
        }

        if (ServerConfig.verbose) {
            Log.i(TAG, "enter pay...methodId=" + preferredPayMethod.methodId);
            Log.i(TAG, "enter pay...method->plugin=" + preferredPayMethod.pluginName);
        }

        // Held on the singleton, so a second purchase started before the first finishes replaces
        // the extra info the first will attach.
        if (extraInfo != null) {
            this.extraInfo = extraInfo;
        } else {
            this.extraInfo = "";
        }

        Intent intent = new Intent(getApplicationContext(), SkynetPayActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("identifier", item.product.identifier);
        intent.putExtra("method", preferredPayMethod.methodId);
        // Only the single chosen method is passed on, so the count is always 1.
        intent.putExtra("methods_count", 1);
        intent.putExtra("transaction_id", id);

        getApplicationContext().startActivity(intent);

    }

    @Override
    public boolean isProductPurchased(String productIdentifier) {
        return items.isOwned(productIdentifier);
    }

    public String getString(String name) {
        return resources.getString(name);
    }

    private String extraInfo;

    @Override
    public void showRedeemView(Activity act, PluginResultHandler cb) {
        post(new RedeemRunnable(this, act, cb));
    }

    /**
     * Order matters. The method reader must exist before checkSupportedFlags reads getMethods, and
     * checkSupportedFlags stores the supported mask that later flag lookups read. It throws if no
     * plugin is enabled or the default list names unsupported methods, which aborts the rest of
     * initialization.
     */
    @Override
    protected void onInitialize(Context ctx) {

        // 0. Payment Method & item manager.
        methodManager = new PaymentConfigReader(ctx);

        MethodsSyncer.checkSupportedFlags();

        // Initialize payment server methods filter.
        MethodsSyncer.startPriorityFetch();
        // Initialize limits
        MethodsSyncer.startLimitFetch();

        // 1. RES.
        resources = new ResourceLoader(ctx);
        // Loads the payment strings that getString reads for toasts and result messages.
        resources.addSource("skynet/payment", "string", new String[] {
            "values.xml"
        });
        resources.load();

        // 2. Local database.
        database = new PaymentDbHelper(ctx).getDbHandler();

        // 3. Standalone controllers.
        SmsConfig.init();
        SmsController.getInstance().start();

        // 4. Emulated Items.
        items = new ItemManager(this);
        items.load();

        // 5. Given items handler
        givenManager = new GivensSyncer(ctx);
        // Given-item sync runs only when due, as its method name says; the syncer is created with
        // the context first.
        givenManager.syncGivensIfDue();

        // 6. Payment transaction monitor.
        transactions = new TransactionQueue();
    }

    /**
     * Exposes the database that holds the paid records.
     */
    public DbHandler getHandler() {
        return database;
    }

    @Override
    public float getTotalPaidAmount() {
        double paid = 0;
        // Sums every paid record. A failure reading the value leaves 0, and the cursor is closed
        // in both cases.
        Cursor c = database.rawQuery("SELECT SUM(_amount_paid) FROM p_paid_records", null);
        if (c != null) {
            if (c.moveToNext()) {
                try {
                    paid = c.getDouble(0);
                } catch (Exception e) {
                }
            }
            c.close();
        }
        return (float)paid;
    }

    @Override
    public void onAppInit(Activity act) {
    }

    @Override
    public void onUserLoggedIn(UserInterface ui) {
        if (ServerConfig.verbose) {
            Log.i(TAG, "onUserLoggedIn");
        }
        // After login handling, stored order records are uploaded using the payment database.
        UserLoginHandler.handleLogin();

        OrderReporter.uploadRecords(database, getApplicationContext());
    }

    @Override
    public String getGivensForProduct(String pIdf) {
        // Returns the gift list the given-item syncer holds for the product identifier.
        return givenManager.getGiftsForProduct(pIdf);
    }

    public String getCurrentGivensId() {
        return givenManager.getGivensId();
    }

}
