/*
 * Reports app-start and registration analytics events for the host app's package. Each report
 * checks whether AppRetriever already holds an entry for the package, version string and type,
 * records the call, and turns the pair of type and lookup result into one of four event codes. The
 * event goes to the "service" plugin's adAnalysis method through PluginManager. If that throws,
 * the same data is packed into a Bundle and sent as an intent to the highest-versioned installed
 * ValretixService, and an older running copy is stopped first. onInitialize must run before any
 * report, since appContext is set there.
 */
package com.valretix.android.analysis;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.interfaces.AdAnalysisPluginInterface;
import com.s1.lib.plugin.interfaces.ServicePluginInterface;

import java.util.List;

public class AdAnalysisPlugin extends Plugin implements AdAnalysisPluginInterface {

    private static final String TAG = "AdAnalysisPlugin";

    /**
     * Type codes passed to AppRetriever and used by postAnalysis to pick the event code.
     */
    private static final int TYPE_START_APP = 1;
    private static final int TYPE_REGIST = 2;
    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still build a single
     * instance.
     */
    private static AdAnalysisPlugin instance;
    private Context appContext;

    private AdAnalysisPlugin() {
    }

    public static synchronized AdAnalysisPlugin getInstance() {
        if (instance == null)
            instance = new AdAnalysisPlugin();
        return instance;
    }

    @Override
    public void onInitialize(Context context) {
        this.appContext = context;
        // adAnalysis and startService use appContext, so this must run before a report reaches
        // them.
        AppRetriever.init(context);
    }

    @Override
    public void analysisStartApp(Context context, String v) {
        postAnalysis(context, TYPE_START_APP, v);
    }

    @Override
    public void analysisRegist(Context context, String v) {
        postAnalysis(context, TYPE_REGIST, v);
    }

    public void postAnalysis(Context context, int type, String v) {
        String targetPkg = context.getPackageName();
        // find runs before record, so the lookup sees only earlier calls and not the current one.
        AppRetriever.AdInfo curInfo = AppRetriever.find(targetPkg, v, type);
        AppRetriever.record(targetPkg, v, type);
        if (curInfo != null) {
            //广告信息存在
            if (type == TYPE_START_APP) {
                // Event codes are 12 for a start and 14 for a registration when info exists, and
                // 11 and 13 when it does not; types other than 1 or 2 send nothing.
                adAnalysis(context, 12, targetPkg, v);
            } else if (type == TYPE_REGIST) {
                adAnalysis(context, 14, targetPkg, v);
            }
        } else {
            //广告信息不存在
            if (type == TYPE_START_APP) {
                adAnalysis(context, 11, targetPkg, v);
            } else if (type == TYPE_REGIST) {
                adAnalysis(context, 13, targetPkg, v);
            }
        }
    }

    public void  adAnalysis(final Context context, final int event, final String targetPkg, final String productV){
        // Any exception from the plugin cast or the reflective invoke, including a null plugin,
        // falls through to the service intent below.
        PluginManager.getInstance(appContext).load();
        try{
            ((ServicePluginInterface) PluginManager.getInstance(appContext).getPlugin("service"))
                    .invoke("adAnalysis", new Class[]{int.class, String.class, String.class},
                            new Object[]{event, targetPkg, productV});
        } catch (Exception e) {
            Bundle b = new Bundle();
            // The action name and keys match what ValretixService.onStartCommand reads for
            // "action_analysis_external".
            b.putString("action", "action_analysis_external");
            b.putInt("type", event);
            b.putString("targetPkg", targetPkg);
            b.putString("product_v", productV);
            startService(b);
        }
    }

    public void startService(Bundle bundle){
        Intent intent = generateServiceIntent(appContext,bundle);
        // generateServiceIntent returns null only when the installed-package list is null or
        // empty; when no package declares the service it throws instead.
        if(intent != null){
            appContext.startService(intent);
        }else{
            Log.e(TAG,"service start failed");
        }
    }

    /**
     * 选出已安装的最高版本 ValretixService，并与正在运行的实例比较，
     * 正在运行的版本较旧时将其停止，返回要启动的 service 的 Intent
     */
    public static Intent generateServiceIntent(Context context, Bundle extras) {
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> appList = manager.getInstalledPackages(PackageManager.GET_SERVICES);
        int version = -1;
        ServiceInfo newer = null;
        ServiceInfo running = null;
        int runVersion = -1;
        Intent intent = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (appList != null && appList.size() > 0) {
            for (PackageInfo info : appList) {
                ServiceInfo[] serviceInfos = info.services;
                if (serviceInfos != null && serviceInfos.length > 0) {
                    for (ServiceInfo service : serviceInfos) {
                        if (service.name.equals("com.valretix.android.service.ValretixService")) {
                            // The service label is read as "version:<n>" with the prefix stripped,
                            // so "version:4" gives 4, and a non-numeric label throws
                            // NumberFormatException.
                            int versionTmp = Integer.parseInt(service.loadLabel(manager).toString().replace("version:", ""));
                            // Keeps the declaration with the largest version; on a tie the first
                            // one found stays, because only a strictly greater version replaces
                            // it.
                            if (newer == null) {
                                newer = service;
                                version = versionTmp;
                            } else {
                                if (versionTmp > version) {
                                    newer = service;
                                    version = versionTmp;
                                }
                            }
                        }
                    }
                }
            }
            if (newer == null) {
                //没有注册该service
                Log.e(TAG, "The dev don't register the " + "com.valretix.android.service.ValretixService");
                throw new RuntimeException("Please regist " + "com.valretix.android.service.ValretixService" + "reference document");
            }
            //开始检查本地Service
            //1.检查是否有service在运行
            ActivityManager.RunningServiceInfo runningServiceInfo = null;
            // The first running ValretixService in up to 1000 entries sets running,
            // runningServiceInfo and runVersion; runVersion stays -1 if none is found or its
            // package lookup fails.
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1000);

            if (serviceList != null && serviceList.size() > 0) {
                try {
                    boolean running_is_service = false;
                    for (ActivityManager.RunningServiceInfo info : serviceList) {
                        if (info.service.getClassName().equals("com.valretix.android.service.ValretixService")) {
                            PackageInfo packageInfo = manager.getPackageInfo(info.service.getPackageName(),
                                    PackageManager.GET_SERVICES);
                            for (ServiceInfo tmp : packageInfo.services) {
                                if (tmp.name.equals("com.valretix.android.service.ValretixService")) {
                                    running = tmp;
                                    running_is_service = true;
                                    break;
                                }
                            }
                        }
                        if (running_is_service) {
                            //2.确定本地的service版本
                            runningServiceInfo = info;
                            runVersion = Integer.parseInt(running.loadLabel(manager).toString().replace("version:", ""));
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            //3.确定要启动的service
            intent = new Intent();
            // With no running copy, the newest installed one is targeted. If the running copy is
            // older, it is stopped and the newest is targeted. Otherwise the running package is
            // kept. Example: versions 3 and 5 installed and 3 running, so 3 is stopped and 5's
            // package is started.
            if (runVersion == -1) {
                //没有正在运行的service
                intent.setComponent(new ComponentName(newer.applicationInfo.packageName, "com.valretix.android.service.ValretixService"));
            } else {
                if (runVersion < version) {
                    //运行中的版本较旧，停止后启动新版本
                    intent = new Intent();
                    intent.setComponent(runningServiceInfo.service);
                    context.stopService(intent);
                    intent.setComponent(new ComponentName(newer.applicationInfo.packageName, "com.valretix.android.service.ValretixService"));
                } else {
                    intent.setComponent(new ComponentName(runningServiceInfo.service.getPackageName(), "com.valretix.android.service.ValretixService"));
                }
            }
            // The caller's package is added before the extras, so an extras key "package_name"
            // would overwrite it.
            intent.putExtra("package_name", context.getPackageName());
            if (extras != null)
                intent.putExtras(extras);
        }
        return intent;
    }
}
