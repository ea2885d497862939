/*
 * Runs the background service that SDK host apps start with an "action" extra. onCreate installs a
 * crash handler and then sets up, in order, the work directory, game data, SDK config, the stored
 * app key, the service plugin, a daemon thread, downloads and push. onStartCommand reads the
 * extras for each known action and hands them to GameDataManager, AnalysisReporter,
 * DownloadTaskManager or PushManager; unknown actions do nothing. onDestroy stops downloads and
 * releases game data.
 */
package com.valretix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.valretix.android.service.analysis.AnalysisReporter;
import com.valretix.android.service.daemon.DaemonThread;
import com.valretix.android.service.download.DownloadTaskManager;
import com.valretix.android.service.push.PushManager;
import com.s1.lib.config.SdkConfig;
import com.s1.lib.internal.ConfigStore;
import com.s1.lib.log.LogUtil;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class ValretixService extends Service {

    private static final String TAG = "ValretixService";

    /**
     * The selection code in AdAnalysisPlugin ranks instances by the manifest label "version:<n>",
     * not by reading this field.
     */
    public static final int VERSION = 4;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so callers reach the service only through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The process-wide handler is set before initServices, so a crash during setup also
        // reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        initServices();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without "action" skips dispatch and returns the default start mode.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        String action = intent.getStringExtra("action");
        if (action == null)
            return super.onStartCommand(intent, flags, startId);
        if (ServiceConfig.debug)
            Log.d(TAG, "action:" + action);
        if (action.equals("updateGameLog")) {
            String pkg = intent.getStringExtra("package_name");
            String name = intent.getStringExtra("game_name");
            String appkey = intent.getStringExtra("appkey");
            String channel_id = intent.getStringExtra("channel_id");
            GameDataManager.updateGameLog(pkg, name, appkey, channel_id);
        } else if (action.equals("action_analysis")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt gives 0 when "type" is absent; the extras JSON may be null and is passed
                // on as is.
                int analysisType = bundle.getInt("type");
                String extrasJson = bundle.getString("extras");
                AnalysisReporter.report(this, analysisType, extrasJson);
            }
        } else if (action.equals("action_analysis_list")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int type = bundle.getInt("type");
                String jsonArray = bundle.getString("array");
                try {
                    // A malformed array string is dropped without a report; its stack trace prints
                    // only in debug mode.
                    JSONArray json = new JSONArray(jsonArray);
                    AnalysisReporter.reportList(this, type, json);
                } catch (JSONException e) {
                    if (ServiceConfig.debug)
                        e.printStackTrace();
                }
            }
        } else if (action.equals("action_analysis_external")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int analysisType = bundle.getInt("type");
                String target_pkg = bundle.getString("targetPkg");
                String product_v = bundle.getString("product_v");
                AnalysisReporter.reportExternal(this, analysisType, target_pkg, product_v);
            }
        } else if (action.equals("action_download")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                DownloadTaskManager downloadService = DownloadTaskManager.getInstance(this);
                // The download type defaults to 1 and the statistics type to -1 when the extras
                // are absent.
                int downloadType = intent.getIntExtra("download_type",
                        1);
                String fileName = intent.getStringExtra("download_name");
                String downloadUrl = intent.getStringExtra("download_url");
                int type = intent.getIntExtra("download_statistics_type", -1);
                String packageName = intent
                        .getStringExtra("download_package");
                String md5 = intent.getStringExtra("download_md5");
                // Without an explicit name, the file name is taken from the URL by
                // FileUtil.getFileName; with neither a name nor a URL, null is passed on.
                if (fileName == null) {
                    if (downloadUrl == null) {
                        fileName = null;
                    } else {
                        fileName = FileUtil.getFileName(downloadUrl);
                    }
                }
                downloadService.download(fileName, downloadUrl, packageName, type,
                        downloadType, md5,intent.getStringExtra("download_extras"));
            }
        } else if (action.equals("record_payment")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                String payment_pkg = extras.getString("payment_pkg");
                String payment_money = extras.getString("payment_money");
                GameDataManager.recordPayment(payment_pkg, payment_money);
            }
        } else if (action.equals("push")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The "gpkg" extra becomes the version argument, and arguments follow handlePush's
                // order (type, bid, version, channel, key) rather than the order they are read.
                int type = extras.getInt("subtype");
                String bid = extras.getString("bid");
                String consumer_key = extras.getString("consumerkey");
                String channel = extras.getString("channel");
                String apk_version = extras.getString("gpkg");
                PushManager pushService = PushManager.getInstance(this);
                pushService.handlePush(type, bid, apk_version, channel, consumer_key);
            }
        } else if (action.equals("update_fun_config")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getBoolean returns false for a missing key, so an absent flag is passed as
                // false.
                boolean allow_voice = extras.getBoolean("allow_voice");
                boolean allow_pause = extras.getBoolean("allow_pause");
                GameDataManager.updateFunConfig(allow_voice, allow_pause);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private void initServices() {
        // SdkConfig.load must run before its debug flag is copied into ServiceConfig and LogUtil.
        // The key saved as "appkey" in "ad_preferences" is stored in ConfigStore as "consumer_key"
        // and given to the service plugin, and it is null if never saved.
        FileUtil.setup(ServiceConfig.WORK_DIR);
        GameDataManager.init(this);
        SdkConfig.load();
        SharedPreferences sharedPreferences = getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
        String appKey = sharedPreferences.getString("appkey", null);
        ConfigStore configStore = ConfigStore.getInstance(this);
        configStore.put("consumer_key", appKey);
        configStore.save();
        ServiceConfig.debug = SdkConfig.debug;
        LogUtil.setDebug(ServiceConfig.debug);
        ServicePlugin.getInstance().initResource(this);
        PluginManager pluginManager = PluginManager.getInstance(this);
        pluginManager.load();
        // initResource runs on the singleton before PluginManager.load; the plugin fetched under
        // "service" is then cast to ServicePlugin.
        ServicePlugin servicePlugin = (ServicePlugin) pluginManager.getPlugin("service");
        servicePlugin.setAppKey(appKey);
        // The daemon, download and push workers start last, after config and the app key are in
        // place.
        DaemonThread daemonService = new DaemonThread();
        daemonService.start();
        startTaskService(this);
        startPushService(this);
    }

    private static void startPushService(Context context) {
        PushManager pushService = PushManager.getInstance(context);
        pushService.start();
    }

    private static void startTaskService(Context context) {
        DownloadTaskManager downloadService = DownloadTaskManager.getInstance(context);
        downloadService.start();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only downloads are stopped and game data released here; push and the daemon thread are
        // not touched.
        DownloadTaskManager.getInstance(this).stop();
        GameDataManager.release();
    }
}
