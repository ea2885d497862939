/*
 * Runs one purchase of a catalogue item through a configured payment method. onCreate reads the
 * method, item and transaction extras, builds payParams and picks the payment plugin.
 * startPaymentPlugin then routes through server order creation, login or straight to pay(), and
 * pay() may wait for a related app to be installed. Callbacks and runnables in this package read
 * and write the shared payParams, loadingDialog and installPluginDialog fields. The outcomes
 * traced here end in notifyTransaction, which finishes the activity and sends a result Bundle to
 * the payment framework for a close, OK, WAIT or single-method case. onDestroy reports CANCEL if
 * nothing was reported.
 */
package com.dornero.android.payment.frame.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.interfaces.AbstractPaymentPlugin;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;
import com.s1.lib.util.DeviceUtils;
import com.dornero.android.payment.frame.OrderIdObfuscator;
import com.dornero.android.payment.frame.OrderService;
import com.dornero.android.payment.frame.PaymentPlugin;
import com.dornero.android.payment.frame.SecurityChecker;
import com.dornero.android.payment.frame.bean.Item;
import com.dornero.android.payment.frame.bean.PaymentMethod;

import java.util.HashMap;
import java.util.Map;

public class SkynetPayActivity extends Activity {

    private static final String TAG = "SkynetPayActivity";

    /**
     * Method id for the user closing the payment choice. onCreate reports CANCEL for it at once,
     * and notifyTransaction forwards it whatever the method count.
     */
    public static final int METHOD_CLOSE_PAYING = -2;

    /**
     * Fallback for the sms_code extra in onActivityResult. When the extra equals this value, no
     * SMS status is attached to the OK result.
     */
    private static final int DEFAULT_SMS_CODE = 991;

    /**
     * Contact details passed to the payment plugin under the tel and company keys.
     */
    public static final String TEL = "4000000000";
    public static final String COMPANY = "Example Co.";

    /**
     * Framework singleton used for localized strings, toasts, posting runnables and the final
     * transaction report.
     */
    PaymentPlugin paymentPlugin;
    private PluginManager pluginManager = null;
    /**
     * Read from the launching intent. A value of -1 marks a missing extra and makes onCreate fail
     * with invalid args.
     */
    private int methodId;
    /**
     * Echoed back in the result Bundle as transaction_id; the fixed default applies when the extra
     * is absent.
     */
    private int transactionId;
    /**
     * When this is one or less, notifyTransaction reports every status. With more methods, ERROR
     * and CANCEL are not reported unless the method is the close id.
     */
    private int methodsCount;
    private Item item;
    private PaymentMethod methodConfig;

    /**
     * Input map for the payment plugin. onCreate builds it, then the item's method config and an
     * order id under order.id, from the server or generated locally, are added to it.
     */
    HashMap<String, Object> payParams;

    /**
     * Shared with the callbacks. Each dismisses it inside a try and then sets it to null, so null
     * means no wait dialog is held.
     */
    ProgressDialog loadingDialog;
    AlertDialog installPluginDialog;

    /**
     * Set by notifyTransaction so that onDestroy reports CANCEL only when no result was given.
     */
    private boolean resultNotified;
    /**
     * Remains null when onCreate ends before the plugin lookup; onDestroy checks for this.
     */
    AbstractPaymentPlugin payPlugin = null;

    /**
     * Registered only while waiting for the related app to install; unregistered in onDestroy.
     */
    private BroadcastReceiver thirdPartReceiver;

    /**
     * The OK report sends this in seconds as client_time, along with the elapsed seconds since it
     * as callback_use_time.
     */
    private long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ServerConfig.verbose) {
            Log.i(TAG, "onCreate");
        }

        startTime = System.currentTimeMillis();

        pluginManager = PluginManager.getInstance(this);
        paymentPlugin = PaymentPlugin.getInstance();

        Intent intent = getIntent();
        methodId = intent.getIntExtra("method", -1);
        transactionId = intent.getIntExtra("transaction_id", -211901085);
        String identifier = intent.getStringExtra("identifier");
        methodsCount = intent.getIntExtra("methods_count", -1);
        item = paymentPlugin.findItemByIdentifier(identifier);

        // The checks run in order: close first, then a missing item, method or count, then an
        // already owned item. Each ends the transaction before any plugin is touched, so payPlugin
        // stays null.
        if (methodId == METHOD_CLOSE_PAYING) {
            notifyTransaction(new PluginResult(PluginResult.Status.CANCEL));
        } else if (item == null || methodId == -1 || methodsCount <= 0) {
            Log.e(TAG, "unknown arguments passed in");
            notifyTransaction(new PluginResult(PluginResult.Status.ERROR, "invalid args"));
        } else if (item.isOwned) {
            Log.e(TAG, "product already owned.");
            notifyTransaction(new PluginResult(PluginResult.Status.ERROR, "already owned"));
        } else {

            methodConfig = paymentPlugin.getMethod(methodId);

            HashMap<String, Object> payParams = new HashMap<String, Object>();
            // The context entry holds this activity, so the plugin works against this activity.
            payParams.put("context", this);
            // 联系方式和公司名称
            payParams.put("tel", TEL);
            payParams.put("company", COMPANY);
            payParams.put("name", item.product.name);
            payParams.put("desc", item.product.description);
            payParams.put("price", item.product.price);
            payParams.put("game.name", DeviceUtils.getAppName(this));
            payParams.put("id", item.product.id);
            payParams.put("identifier", item.product.identifier);
            payParams.put("icon", item.product.icon);
            this.payParams = payParams;

            // hasError stays true unless a method config exists and names a plugin; either failure
            // ends the transaction with config error.
            boolean hasError = true;
            if (null == methodConfig) {
                Log.e(TAG, "found no method in payment_config.xml, id=" + methodId);
            } else {
                String plugin = this.methodConfig.pluginName;
                if (TextUtils.isEmpty(plugin)) {
                    Log.e(TAG, "method in payment_config.xml maps an empty plugin, id=" + methodId);
                } else {
                    payPlugin = (AbstractPaymentPlugin) this.pluginManager.getPlugin(plugin);
                    hasError = false;
                }
            }

            if (hasError) {
                notifyTransaction(new PluginResult(PluginResult.Status.ERROR, "config error"));
                return;
            }

            // The plugin gets this lifecycle call before any payment step runs.
            payPlugin.onCreate(this, savedInstanceState);

            startPaymentPlugin();

        }
    }

    /**
     * Server order creation takes precedence over login, and createOrder also logs in first when
     * the user is not authorized. For example, a method with both flags set goes only through
     * createOrder, whose login path then creates the order.
     */
    private void startPaymentPlugin() {
        if (methodConfig.needCreateOrderFromServer) {
            // necessary to create an order first to retrieve the order id
            createOrder(payCallback);
        } else if (methodConfig.needUserLogin) {
            // necessary to login
            login();
        } else {
            pay();
        }
    }

    /**
     * Drops any existing wait dialog at once, then posts the creation of a new one. The new dialog
     * appears only when the posted runnable runs.
     */
    private void showWaitDialog(final String msg) {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            loadingDialog = null;
        }

        paymentPlugin.post(new ShowProgressRunnable(this, msg));
    }

    private void closeLoadingDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            loadingDialog = null;
        }
    }

    /**
     * Copies the item's settings for this method's payConfigKey into payParams, overwriting keys
     * with the same name. With no key nothing is copied. A key with no item config map throws, and
     * a key absent from the map copies nothing.
     */
    private void generateParamsFromConfig() {
        String configName = this.methodConfig.payConfigKey;
        if (!TextUtils.isEmpty(configName)) {
            if (null == item.payConfig) {
                throw new RuntimeException("products.txt is error!!!");
            }

            HashMap<String, String> specificConfig = item.payConfig.get(configName);
            if (specificConfig != null) {
                HashMap<String, Object> params = payParams;
                for (String key : specificConfig.keySet()) {
                    params.put(key, specificConfig.get(key));
                }
            }
        }
    }

    private void generateOrderId() {
        UserInterface userPlugin = (UserInterface) PluginManager.getInstance(null).getPlugin("user");
        String orderId = userPlugin.getExtendValue("PID")
                + "_"
                + userPlugin.getExtendValue("GID")
                + "_"
                + ConfigManager.getInstance().getUserId()
                + "_"
                + item.product.id
                + "_"
                + System.currentTimeMillis();
        if (ServerConfig.verbose) {
            Log.i(TAG, "before disturbing, orderId=" + orderId);
        }
        orderId = OrderIdObfuscator.obfuscate(orderId);
        if (ServerConfig.verbose) {
            Log.i(TAG, "after disturbing, orderId=" + orderId);
        }
        payParams.put("order.id", orderId);
    }

    /**
     * Last step before the plugin runs, reached from pay() or from the package-added receiver.
     * When needGenerateOrder is set, the local id replaces any server order id already stored
     * under order.id.
     */
    final void commonPayAction() {
        generateParamsFromConfig();

        if (methodConfig.needGenerateOrder) {
            generateOrderId();
        }

        // The plugin's pay call runs inside the posted runnable rather than directly here.
        paymentPlugin.post(new PayRunnable(this));
    }

    /**
     * Reached from startPaymentPlugin, after a successful login, or with a server order id. When
     * the method needs a related app and that app is missing, the install prompt is shown and
     * payment pauses until PackageAddedReceiver resumes it. Otherwise it proceeds at once.
     */
    final void pay() {
        if (methodConfig.needRelatedApk) {
            // necessary to install a relative plugin

            String pkg = methodConfig.relatedApkPackage;
            if (TextUtils.isEmpty(pkg)) {
                throw new RuntimeException("need related apk, but attribute 'relatedApkPackage' was not set");
            }

            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that exception is the only signal this check uses.
                getPackageManager().getPackageInfo(pkg, 0);
                // got the package info
            } catch (PackageManager.NameNotFoundException e) {
                // not installed yet
                showInstallPluginDialog();
                registerThirdPartPayPackageReceiver(pkg);
                return;
            }
        }

        commonPayAction();
    }

    /**
     * The dialog has only a negative button. Pressing it or cancelling the dialog finishes the
     * activity, which leads onDestroy to report CANCEL. Installing the app instead lets the
     * receiver dismiss the dialog and continue.
     */
    private void showInstallPluginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(paymentPlugin.getString("tips_install_apk_plugin"));
        builder.setNegativeButton(paymentPlugin.getString("not_installed"), new FinishOnClickListener(this));
        builder.setOnCancelListener(new FinishOnCancelListener(this));

        installPluginDialog = builder.show();
    }

    private void closeInstallPluginDialog() {
        if (installPluginDialog != null) {
            try {
                installPluginDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            installPluginDialog = null;
        }
    }

    final void notifyTransaction(final PluginResult result) {
        // The flag is set before finish() so the resulting onDestroy does not report a second
        // CANCEL. The code after finish() still runs, because finish only schedules the close.
        resultNotified = true;

        if (ServerConfig.verbose) {
            Log.i(TAG, "notify transaction result...");
        }
        finish();

        PluginResult.Status code = result.getStatus();
        // 根据错误信息用Toast提示用户
        if (code == PluginResult.Status.ERROR) {
            // Only two messages map to toasts: not_supported and the localized network error.
            // Other errors show nothing.
            String msg = result.getMessage();
            if (msg.equals("not_supported")) {
                paymentPlugin.makeToast(paymentPlugin.getString("method_not_supported"));
            }

            if (msg.equals(paymentPlugin.getString("NETWORK_ERROR"))) {
                paymentPlugin.makeToast(paymentPlugin.getString("NETWORK_ERROR"));
            }
        }

        // 关闭支付、支付成功、等待结果或只有一种支付方式时才通知
        if ((methodId == METHOD_CLOSE_PAYING) || (code == PluginResult.Status.OK) || (code == PluginResult.Status.WAIT) ||
                methodsCount <= 1) {
            // With several methods, ERROR and CANCEL results are not forwarded. For example, a
            // failed method with methods_count 3 reports nothing, while close, OK and WAIT are
            // always reported.
            Bundle data = new Bundle();
            data.putInt("transaction_id", transactionId);
            data.putInt("method", methodId);
            // no item for a close or an unknown identifier
            if (item != null) {
                data.putString("product_id", item.product.id);
                data.putString("identifier", item.product.identifier);
                data.putFloat("price", item.product.price);
            }
            // The same order type value that createOrderAction passes to OrderService.
            data.putInt("order_type", 2);

            // 仅当支付成功时将活动ID返回
            if (code == PluginResult.Status.OK) {
                String actId = paymentPlugin.getCurrentGivensId();
                if (actId != null) {
                    data.putString("act_id", actId);
                }

                Bundle details = new Bundle();
                // Times are in whole seconds. A startTime of 5,500 ms and a callback 12,300 ms
                // later give client_time 5 and callback_use_time 12, because integer division
                // drops the remainder.
                details.putLong("client_time", startTime / 1000);
                details.putLong("callback_use_time", (System.currentTimeMillis() - startTime) / 1000);
                details.putString("net_type", DeviceUtils.getNetworkType(this));
                details.putString("ip", DeviceUtils.getIpAddress());
                details.putString("security_software", new SecurityChecker().detect(this));
                // os gets a prefix when one specific backup package is installed, followed by the
                // build's incremental version.
                String osFlag = DeviceUtils.isPackageInstalled(this, "com.miui.backup") ? "MIUI-" : "";
                details.putString("os", osFlag + Build.VERSION.INCREMENTAL);
                details.putString("imsi", DeviceUtils.getImsi(this));
                details.putString("imei", DeviceUtils.getImei(this));
                details.putString("apk_sign", DeviceUtils.getApkSignature(this));
                // JSON data on the result, such as the sms_statue object from onActivityResult, is
                // flattened into details. Each value is stored as its JSON text, so a number 3
                // becomes "3" and a string value keeps its quotes.
                if (result.getDataType() == PluginResult.TYPE_JSON) {
                    JsonObject resultMap = (JsonObject) result.getData();
                    for (Map.Entry<String, JsonElement> entry : resultMap.entrySet()) {
                        details.putString(entry.getKey(), entry.getValue().toString());
                    }
                }
                data.putBundle("order_details", details);
            }
            // 这里回调
            paymentPlugin.onTransactionFinished(payPlugin, data, result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ServerConfig.verbose) {
            Log.i(TAG, "onResume");
        }
        // Registers this activity as the current one in ConfigManager each time it comes to the
        // foreground.
        ConfigManager.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payment plugin decides from the request code, result code and intent whether the
        // payment succeeded.
        boolean successful = payPlugin.isTransactionSuccess(requestCode, resultCode, data);

        // 短信计费，设置回调参数
        if (successful) {
            PluginResult result = null;
            // Any sms_code other than the default, for example 5, is attached as sms_statue in a
            // JSON OK result, and notifyTransaction copies it into order_details.
            int smsCode = data.getIntExtra("sms_code", DEFAULT_SMS_CODE);
            if (smsCode != DEFAULT_SMS_CODE) {
                JsonObject extData = new JsonObject();
                extData.addProperty("sms_statue", Integer.valueOf(smsCode));
                if (ServerConfig.verbose) {
                    Log.i(TAG, "sms_code=" + smsCode);
                }
                result = new PluginResult(PluginResult.Status.OK, extData);
            } else {
                result = new PluginResult(PluginResult.Status.OK);
            }
            notifyTransaction(result);
        } else {
            notifyTransaction(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (ServerConfig.verbose) {
            Log.i(TAG, "onPause");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (ServerConfig.verbose) {
            Log.i(TAG, "onStop");
        }
    }

    @Override
    protected void onDestroy() {
        if (ServerConfig.verbose) {
            Log.i(TAG, "onDestroy");
        }

        // The plugin is told only when it was set up; payPlugin is null when onCreate ended early.
        if (payPlugin != null) {
            payPlugin.onDestroy(this);
        }
        super.onDestroy();

        if (thirdPartReceiver != null) {
            // Unregistering here ends the wait for the related app, because the receiver is kept
            // registered until the activity is destroyed.
            unregisterReceiver(thirdPartReceiver);
            thirdPartReceiver = null;
        }

        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            loadingDialog = null;
        }

        if (installPluginDialog != null) {
            try {
                installPluginDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            installPluginDialog = null;
        }

        // A result still missing at this point, for example when the activity was closed from
        // outside, is reported as CANCEL.
        if (!resultNotified) {
            // 回调没被调用，可能是被强行关闭的
            if (ServerConfig.verbose) {
                Log.i(TAG, "destroyed unexpectedly");
            }
            notifyTransaction(new PluginResult(PluginResult.Status.CANCEL));
        }

    }

    /**
     * 到服务器创建订单
     */
    private void createOrder(PaymentCallback callback) {
        // The wait dialog stays up across login and the order request; a failing step or the order
        // result dismisses it.
        showWaitDialog(paymentPlugin.getString("wait_for_server_response"));

        UserInterface userPlugin = (UserInterface) pluginManager.getPlugin("user");
        // When the user is not authorized, a background login runs first, and LoginResultListener
        // continues to createOrderAction on success without the network check below.
        if (!userPlugin.isAuthorized()) {
            LoginResultListener loginCallback = new LoginResultListener(this, callback);
            userPlugin.login(this, "", UserInterface.LoginType.BACKGROUND_LOGIN, loginCallback);
            return;
        }

        // Without a network the request is not attempted. The callback's onError then ends the
        // transaction with the network-error message, which also shows a toast.
        if (DeviceUtils.isNetworkAvailable(this)) {
            createOrderAction(callback);
        } else {
            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
                loadingDialog = null;
            }
            callback.onError(paymentPlugin.getString("NETWORK_ERROR"));
        }
    }

    /**
     * Used only for methods that need a login but no server order. An authorized user pays
     * immediately; otherwise the wait dialog is shown and LoginResultHandler resumes at pay()
     * after the login.
     */
    private void login() {
        UserInterface userPlugin = (UserInterface) pluginManager.getPlugin("user");
        if (!userPlugin.isAuthorized()) {
            // 强制登陆
            showWaitDialog(paymentPlugin.getString("wait_for_server_response"));

            LoginResultHandler loginCallback = new LoginResultHandler(this);
            userPlugin.login(this, "", UserInterface.LoginType.BACKGROUND_LOGIN, loginCallback);
        } else {
            pay();
        }
    }

    /**
     * Sends the product id, method id, order type 2 and price to OrderService, and
     * OrderResultCallback then delivers the order id or error to the callback. OrderService.init()
     * runs before every request.
     */
    final void createOrderAction(PaymentCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("product_id", item.product.id);
        OrderService.init();
        OrderService.createOrder(methodId, 2, item.product.price,
                params, new OrderResultCallback(this, callback));
    }

    /**
     * The receiver is created once with the first package name. It listens only for
     * ACTION_PACKAGE_ADDED with the package scheme, so the broadcast's data string carries the
     * package: prefix that PackageAddedReceiver strips.
     */
    private void registerThirdPartPayPackageReceiver(String pkg) {
        if (thirdPartReceiver == null) {
            thirdPartReceiver = new PackageAddedReceiver(this, pkg);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(thirdPartReceiver, filter);
    }

    @SuppressWarnings("unused")
    private void unregisterThirdPartPackageReceiver() {
        if (thirdPartReceiver != null) {
            unregisterReceiver(thirdPartReceiver);
            thirdPartReceiver = null;
        }
    }

    /**
     * Created during construction, before onCreate runs, so startPaymentPlugin can pass it to
     * createOrder.
     */
    private PaymentCallback payCallback = new ActivityPaymentCallback(this);

    /**
     * Continuation after server order creation: onSuccess receives the new order id, and onError
     * receives a reason text.
     */
    interface PaymentCallback {
        void onSuccess(String orderId);

        void onError(String reason);
    }
}
