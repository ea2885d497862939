/*
 * Singleton that packs ad-tracking, download, payment-record, push, game-log and config requests
 * into Bundles tagged with an "action" string and hands them to a ValretixService through
 * startService. generateServiceIntent scans installed packages for services declaring that class
 * and reads an integer version from each label; for example, the label "version:7" gives 7. It
 * picks the highest version. A running copy at a lower version is stopped so that the newest copy
 * is targeted; otherwise the running copy is reused. onInitialize must run first, since it stores
 * the context that startService uses and registers the download receiver. initResource loads the
 * resources that getDrawable and getString read.
 */
package com.valretix.android.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.s1.lib.util.AppUtils;
import com.s1.lib.util.StringUtils;
import com.s1.lib.internal.ResourceLoader;
import com.s1.lib.plugin.interfaces.AbstractServicePlugin;
import com.s1.lib.plugin.interfaces.ServicePluginInterface;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

/**
 * 服务插件,该类是单例的,通过启动服务传递各类操作
 */
public class ServicePlugin extends AbstractServicePlugin {

	private static final String TAG = "ServicePlugin";
	public static final String ACTION_ANALYSIS = "action_analysis";
	public static final String ACTION_ANALYSIS_LIST = "action_analysis_list";
	public static final String ACTION_DOWNLOAD = "action_download";
	public static final String ACTION_RECORD_PAYMENT = "record_payment";
	public static final String ACTION_ANALYSIS_EXTERNAL = "action_analysis_external";
	public static final String ACTION_UPDATE_GAME_LOG = "updateGameLog";
	public static final String ACTION_UPDATE_FUN_CONFIG = "update_fun_config";
	public static final String ACTION_PUSH="push";

	/**
	 * Created lazily in getInstance; the private constructor leaves getInstance as the only way to
	 * obtain it.
	 */
	private static ServicePlugin sInstance; 

	private String version;
	private String appKey;

	private ServicePlugin() {
	}

	/**
	 * Synchronized on the class, so concurrent first calls still produce a single instance.
	 */
	public static synchronized ServicePlugin getInstance() {
		if (sInstance == null) {
			sInstance = new ServicePlugin();
		}
		return sInstance;	

	}

	@Override
	protected void onInitialize(Context context) {
		// startService and registDownloadBroadcastReceiver both read this field, so it has to be
		// set before them.
		this.context = context;
		// A null bundle yields an intent whose only extra is package_name.
		startService(null);
		registDownloadBroadcastReceiver();	
	}

	private ResourceLoader resourceLoader;

	/**
	 * Repeated calls keep the first ResourceLoader but call load again on it.
	 */
	public void initResource(Context context) {
		if (resourceLoader == null) {
			resourceLoader = new ResourceLoader(context);
		}
		resourceLoader.load("valretix/service");
	}

	/**
	 * Needs initResource first; before that resourceLoader is null and this throws
	 * NullPointerException.
	 */
	public Drawable getDrawable(String resName) {
		return resourceLoader.getDrawable(resName);
	}

	public String getString(String resName) {
		return resourceLoader.getString(resName);
	}
	@Override
	public void adAnalysis(int type, String data) {
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_ANALYSIS);
		bundle.putInt("type", type);
		bundle.putString("extras", data);
		startService(bundle);
	}

	@Override
	public void adAnalysis(int appId, String targetPkg, String productVersion) {

		// Only ids of 10 or more are forwarded; smaller ids are dropped without any message.
		if (appId >= 10) {
			Bundle bundle = new Bundle();
			bundle.putString("action", ACTION_ANALYSIS_EXTERNAL);
			bundle.putInt("type", appId);
			bundle.putString("targetPkg", targetPkg);
			bundle.putString("product_v", productVersion);
			startService(bundle);
		}
	}

	public void adAnalysis(int type, JSONArray reasons) {
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_ANALYSIS_LIST);
		bundle.putInt("type", type);
		// reasons must be non-null; the array is sent as JSON text in a string extra.
		bundle.putString("array", reasons.toString());
		startService(bundle);
	}

	/**
	 * Before onInitialize the context is null, and generateServiceIntent fails with
	 * NullPointerException.
	 */
	public void startService(Bundle bundle) {
		Context context = this.context;
		Intent intent = generateServiceIntent(context, bundle);
		// null only when the package manager lists no installed packages.
		if (intent == null) {
			Log.e(TAG, "service start failed");
		} else {
			context.startService(intent);
		}
	}

	public static Intent generateServiceIntent(Context context, Bundle bundle) {
		String serviceName = ValretixService.class.getName();
		PackageManager packageManager = context.getPackageManager();
		// GET_SERVICES fills PackageInfo.services; without it the services array would be null.
		List<PackageInfo> packageLst = packageManager.getInstalledPackages(PackageManager.GET_SERVICES);
		Intent intent = null;
		if (packageLst != null && packageLst.size() > 0) {
			//需要启动service信息
			ServiceInfo callServiceInfo = null;
			int maxVersion = -1;
			int version = -1;
			ServiceInfo[] serviceInfos = null;

			for (PackageInfo info : packageLst) {
				serviceInfos = info.services;
				if (serviceInfos != null && serviceInfos.length > 0) {
					for (ServiceInfo serviceInfo : serviceInfos) {
						if (serviceInfo.name.equals(serviceName)) {
							// The label must be "version:" followed by an integer; any other label
							// throws NumberFormatException and ends the whole lookup.
							version = Integer.parseInt(serviceInfo.loadLabel(packageManager).toString()
									.replace("version:", ""));
							// On equal versions the first match found is kept; only a strictly
							// greater version replaces it.
							if (callServiceInfo == null) {
								callServiceInfo = serviceInfo;
								maxVersion = version;
							} else if (version > maxVersion) {
								callServiceInfo = serviceInfo;
								maxVersion = version;
							}
						}
					}
				}
			}

			if (callServiceInfo == null) {
				Log.e(TAG, "The dev don't register the " + serviceName);
				// Thrown when packages are listed but none of them declares the service class.
				throw new RuntimeException("Please regist " + serviceName + "reference document");

			}
			//目前已启动service
			ActivityManager activityManager = (ActivityManager)context.
					getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for at most 1000 running services.
			List<ActivityManager.RunningServiceInfo> runningService = 
					activityManager.getRunningServices(1000);

			ActivityManager.RunningServiceInfo runningServiceInfo = null;
			int runningVersion = -1;
			if (runningService != null && runningService.size() > 0) {
				// A NameNotFoundException for a running package ends the scan; runningVersion can
				// then stay -1, and the newest installed copy is targeted.
				try {
					for (ActivityManager.RunningServiceInfo info : runningService) {
						if (info.service.getClassName().equals(serviceName)) {
							serviceInfos = packageManager
									.getPackageInfo(info.service.getPackageName(), PackageManager.GET_SERVICES).services;
							for (ServiceInfo serviceInfo : serviceInfos) {
								if(serviceInfo.name.equals(serviceName)) {
									version = Integer.parseInt(serviceInfo.loadLabel(packageManager).toString()
											.replace("version:", ""));
									runningVersion = version;
									runningServiceInfo = info;
									break;
								}

							}
							// Stops at the first running copy whose package still declares the
							// service.
							if (runningServiceInfo != null) {
								break;
							}
						}

					}

				} catch (PackageManager.NameNotFoundException e) {
					if (ServiceConfig.DEBUG) {
						e.printStackTrace();
					}
				}
			}
			intent = new Intent();
			// Example: installed versions 3 and 5 with a copy running at 3. Since 3 < 5, the
			// running copy is stopped and the version-5 package is targeted. A running copy at 5
			// or above is kept.
			if (runningVersion == -1) {
				intent.setComponent(new ComponentName(callServiceInfo.applicationInfo.packageName,
						serviceName));
			} else if (runningVersion < maxVersion) {
				Intent serviceIntent =new Intent();
				serviceIntent.setComponent(runningServiceInfo.service);
				context.stopService(serviceIntent);
				intent.setComponent(new ComponentName(callServiceInfo.applicationInfo.packageName,
						serviceName));
			} else {
				intent.setComponent(new ComponentName(runningServiceInfo.service.getPackageName(),
						serviceName));
			}
			// Added before putExtras, so a bundle that also sets package_name replaces it;
			// updateGameLog's bundle does exactly that.
			intent.putExtra("package_name", context.getPackageName());	
			if (bundle != null) {
				intent.putExtras(bundle);
			}
		}

		return intent;
	}

	@Override
	public void download(String pkg, String url, String title, int afterAction,
			String md5, String extras) {
		// Delegates with a statistics type of 0.
		download(pkg, url, title, afterAction, md5, 0, extras);
	}

	@Override
	public void download(String pkg, String url, String title, int afterAction,
			String md5, int statisticsType, String extras) {

        Context context = getApplicationContext();
		// An already installed package is launched instead of downloaded.
		if (AppUtils.isInstalled(context, pkg)) {
			AppUtils.launchApp(pkg, context);
		} else {
			// The file name comes from the url via StringUtils.toFileName; an existing file is
			// reused instead of being downloaded again.
			File destFile = new File(ServiceConfig.DOWNLOAD_DIR + (url == null ? null: StringUtils.toFileName(url)));
			if (destFile.exists()) {
				// Only afterAction 1 installs the existing file; other values leave it untouched.
				if (afterAction == 1) {
					AppUtils.installApk(context, new File(ServiceConfig.DOWNLOAD_DIR + (url != null ? StringUtils.toFileName(url) : null)));
				}
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("action", ACTION_DOWNLOAD);
				bundle.putString("download_package", pkg);
				bundle.putString("download_name", title);
				bundle.putString("download_url", url);
				bundle.putInt("download_type", afterAction);	
				bundle.putString("download_md5", md5);
				bundle.putString("download_extras", extras);
				bundle.putInt("download_statistics_type", statisticsType);
				startService(bundle);
			}
		}

	}

	@Override
	public void push(int subtype, String bid, String gpkg, String channel, String consumerkey) {
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_PUSH);
		bundle.putInt("subtype", subtype);
		bundle.putString("bid", bid);
		bundle.putString("consumerkey", consumerkey);
		bundle.putString("channel", channel);
		bundle.putString("gpkg", gpkg);
		startService(bundle);
	}
	
	ServicePluginInterface.DownloadListener downloadListener;

	@Override
	public void registerDownloadListener(ServicePluginInterface.DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}
	private BroadcastReceiver downloadReceiver ;
	private Context context;

	//监听下载广播，并做后续处理
	private void registDownloadBroadcastReceiver() {
	
		// Skipped when a DownloadListener is already set. onInitialize calls this method, so only
		// a listener registered before initialization prevents the receiver.
		if (downloadListener == null) {
			downloadReceiver = new DownloadReceiver(this);
			IntentFilter downloadFilter = new IntentFilter();
			downloadFilter.addAction("ss_cb_start");
			downloadFilter.addAction("ss_cb_pause");
			downloadFilter.addAction("ss_cb_cancel");
			downloadFilter.addAction("ss_cb_completed");
			downloadFilter.addAction("ss_cb_exception");
			context.registerReceiver(downloadReceiver, downloadFilter);

		}
	}

	@Override
	public void recordPayment(String pkg, String money) {
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_RECORD_PAYMENT);
		bundle.putString("payment_money", money);
		bundle.putString("payment_pkg", pkg);
		startService(bundle);
	}

	@Override
	public void startService() {
		startService(null);
	}

	@Override
	public void updateGameLog(String pkg, String gameName,
			String appkey, String channelId) {
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_UPDATE_GAME_LOG);
		bundle.putString("package_name", pkg);
		bundle.putString("game_name", gameName);
		bundle.putString("appkey", appkey);
		bundle.putString("channel_id", channelId);
		startService(bundle);
	}

	public void updateFunconfig(boolean allow_voice, boolean allow_pause) {
		Bundle bundle = new Bundle();
		bundle.putString("action", ACTION_UPDATE_FUN_CONFIG);
		bundle.putBoolean("allow_voice", allow_voice);
		bundle.putBoolean("allow_pause", allow_pause);
		startService(bundle);
		
	}

	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appkey) {
		this.appKey = appkey;
	}
	@Override
	public String getVersion() {
	
          // Computed once and cached: a null or empty value falls back to super.getVersion(), then
          // to "1.2.3".
          if (version == null || "".equals(version)) {
			
        	  version = super.getVersion();
			if (version == null) {
				version = "1.2.3";
			}

		}
		return version;
	}

}
