/*
 * Chooses which payment methods may be offered for an item, and adjusts each method's priority and
 * spending limits from server data. Each method carries a bit flag. A combined mask selects
 * methods by bitwise AND, and that mask comes from the local default list, the enabled plugins and
 * a server-provided hex code. Outside carrier builds, the selected methods then pass through a
 * chain of filters, and a method rejected by any filter is dropped. Server data arrives through
 * background fetch tasks and is read back from encrypted default SharedPreferences, with the
 * decoded priority list held in a static cache. checkSupportedFlags must run first, because the
 * other paths read the supported mask it stores in ConfigManager.
 */
package com.dornero.android.payment.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.crypto.StringCipher;
import com.s1.lib.internal.BaseBean;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginDescriptor;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.interfaces.CmccPaymentInterface;
import com.s1.lib.plugin.interfaces.PaymentInterface;
import com.s1.lib.util.DeviceUtils;
import com.dornero.android.payment.frame.bean.Item;
import com.dornero.android.payment.frame.bean.PaymentMethod;
import com.dornero.android.payment.frame.filter.ExistenceFilter;
import com.dornero.android.payment.frame.filter.FilterInput;
import com.dornero.android.payment.frame.filter.LimitFilter;
import com.dornero.android.payment.frame.filter.NeedInitedFilter;
import com.dornero.android.payment.frame.filter.NetworkFilter;
import com.dornero.android.payment.frame.filter.SimFilter;
import com.dornero.android.payment.frame.sms.SmsFilter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MethodsSyncer {

	/**
	 * Key handed to StringCipher when decrypting the cached server priority and limit strings. It
	 * is package-private, not private.
	 */
	static final String CIPHER_KEY = new StringBuilder()
			.append(0)
			.append("p")
			.append(1)
			.append("l")
			.append("i")
			.append("s")
			.append("@")
			.append("t")
			.toString();

	private static final String TAG = "MethodsSyncer";

	/**
	 * One slot per bit of a 32-bit int flag. applyPriority ignores any priority array of a
	 * different length.
	 */
	private static final int PRIORITY_COUNT = 32;

	/**
	 * ConfigManager key for the OR of every enabled plugin's flag, written by checkSupportedFlags.
	 */
	private static final String SUPPORTED_LIST_KEY = "supported_p_list";

	/**
	 * Decoded server priority data: code is a hex mask of allowed methods, and priority holds one
	 * value per flag bit.
	 */
	static class PaymentList extends BaseBean {
		public String code;
		public ArrayList<Integer> priority;
	}

	/**
	 * Once set, getServerFlag parses its code instead of reading preferences again. applyPriority
	 * also replaces it.
	 */
	private static PaymentList cachedList;

	private Item item;

	PaymentPlugin plugin;

	public MethodsSyncer(Item item) {
		this.item = item;
		this.plugin = PaymentPlugin.getInstance();
	}

	/**
	 * Returns a list of methods which are available to purchase the current item. This
	 * method invokes several "Filter"s to filter the methods.
	 */
	public final ArrayList<PaymentMethod> getAvailableMethods() {
		ArrayList<PaymentMethod> methods = null;
		boolean isCarrierVer = ConfigManager.getInstance().getString("is_carrier_version").equalsIgnoreCase("true");
		if (isCarrierVer) {
			methods = new ArrayList<PaymentMethod>();
			int flag = getDefaultFlag();
			// In carrier builds only the local default mask applies and no filter runs, so nothing
			// is dropped for SIM, limits or network.
			for (PaymentMethod m : plugin.getMethods()) {
				if ((m.flag & flag) != 0) {
					methods.add(m);
				}
			}
		} else {
			methods = getMethodsByFlag();
			int c = methods.size();

			ArrayList<PaymentMethod> needFiltered = new ArrayList<PaymentMethod>();

			for (int i = 0; i < c; i++) {
				PaymentMethod m = methods.get(i);

				// Filters run in a fixed order: SIM, existence, limit, SMS, network, inited. The
				// first filter that rejects a method ends the checks for that method.
				FilterInput input = new FilterInput(m, item);

				Context applicationContext = PaymentPlugin.getInstance().getApplicationContext();
				boolean isFiltered = false;

				isFiltered = m.needSimFilter ? new SimFilter(input, DeviceUtils.getSimInfo(applicationContext)).isFiltered() : false;
				if (isFiltered) {
					if (ServerConfig.verbose) {
						Log.i(TAG, "method [" + m.pluginName + "] filtered by SimFilter");
					}
					needFiltered.add(m);
				} else if (new ExistenceFilter(input).isFiltered()) {
					if (ServerConfig.verbose) {
						Log.i(TAG, "method [" + m.pluginName + "] filtered by ExistenceFilter");
					}
					needFiltered.add(m);
				} else if (new LimitFilter(input).isFiltered()) {
					if (ServerConfig.verbose) {
						Log.i(TAG, "method [" + m.pluginName + "] filtered by LimitFilter");
					}
					needFiltered.add(m);
				} else {
					// The SMS, network and inited filters each run only when the method's matching
					// need flag is set; otherwise isFiltered stays false and the next check is
					// tried.
					isFiltered = m.needSmsFilter;
					if (isFiltered) {
						isFiltered = new SmsFilter(input).isFiltered();
					}
					if (isFiltered) {
						if (ServerConfig.verbose) {
							Log.i(TAG, "method [" + m.pluginName + "] filtered by SmsFilter");
						}
						needFiltered.add(m);
					} else {
						isFiltered = m.needNetworkFilter;
						if (isFiltered) {
							isFiltered = new NetworkFilter(input, applicationContext).isFiltered();
						}
						if (isFiltered) {
							if (ServerConfig.verbose) {
								Log.i(TAG, "method [" + m.pluginName + "] filtered by NetworkFilter");
							}
							needFiltered.add(m);
						} else {
							isFiltered = m.needInitedFilter;
							if (isFiltered) {
								isFiltered = new NeedInitedFilter(input).isFiltered();
							}
							if (isFiltered) {
								if (ServerConfig.verbose) {
									Log.i(TAG, "method [" + m.pluginName + "] filtered by needInitedFilter");
								}
								needFiltered.add(m);
							}
						}
					}
				}
			}

			// Rejected methods are removed after the loop, so the list is not shrunk while it is
			// being indexed.
			if (needFiltered.size() > 0) {
				methods.removeAll(needFiltered);
			}

			// for safety
			if (methods.size() == 0) {
				for (PaymentMethod m : plugin.getMethods()) {
					if (m.addIfNoMethods) {
						methods.add(m);
					}
				}
			}
		}
		return methods;
	}

	/**
	 * Outside carrier builds, a nonzero server code overrides the local default but is ANDed with
	 * the supported mask. For example, server 0x0F and supported 0x05 give 0x05. A zero server
	 * code falls back to the local default.
	 */
	private ArrayList<PaymentMethod> getMethodsByFlag() {
		ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();
		int flag = getDefaultFlag();
		boolean isCarrierVer = ConfigManager.getInstance().getString("is_carrier_version").equalsIgnoreCase("true");
		if (isCarrierVer) {
			if (ServerConfig.verbose) {
				Log.i(TAG, "carrier ver, flag=" + Integer.toHexString(flag));
			}
		} else {
			int serverFlag = getServerFlag();
			int supportedFlag = (Integer)ConfigManager.getInstance().get(SUPPORTED_LIST_KEY);
			int returned = serverFlag == 0 ? flag : serverFlag & supportedFlag;

			if (ServerConfig.verbose) {
				Log.i(TAG, "local=" + Integer.toHexString(flag) + ", server=" + Integer.toHexString(serverFlag)
						+ ", supported=" + Integer.toHexString(supportedFlag) + ", returned="
						+ Integer.toHexString(returned));
			}
			flag = returned;
		}
		for (PaymentMethod m : plugin.getMethods()) {
			if ((m.flag & flag) != 0) {
				methods.add(m);
			}
		}
		return methods;
	}

	/**
	 * Same selection using the default mask alone, ignoring any server data.
	 */
	private ArrayList<PaymentMethod> getMethodsByLocalFlag() {
		ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();
		int flag = getDefaultFlag();

		for (PaymentMethod m : plugin.getMethods()) {
			if ((m.flag & flag) != 0) {
				methods.add(m);
			}
		}
		return methods;
	}

	/**
	 * Computes the same mask as getMethodsByFlag without building a method list.
	 */
	private static int resolveFlag() {
		int flag = getDefaultFlag();
		boolean isCarrierVer = ConfigManager.getInstance().getString("is_carrier_version").equalsIgnoreCase("true");
		if (isCarrierVer) {
			if (ServerConfig.verbose) {
				Log.i(TAG, "carrier ver, flag=" + Integer.toHexString(flag));
			}
		} else {
			int serverFlag = getServerFlag();
			int supportedFlag = (Integer)ConfigManager.getInstance().get(SUPPORTED_LIST_KEY);
			int returned = serverFlag == 0 ? flag : serverFlag & supportedFlag;

			if (ServerConfig.verbose) {
				Log.i(TAG, "local=" + Integer.toHexString(flag) + ", server=" + Integer.toHexString(serverFlag)
						+ ", supported=" + Integer.toHexString(supportedFlag) + ", returned="
						+ Integer.toHexString(returned));
			}
			flag = returned;
		}
		return flag;
	}

	/**
	 * Parses default_p_list as hex, so "3" gives 0x3. An empty value means the supported mask is
	 * used. That mask must already be stored, or unboxing the missing value fails.
	 */
	private static int getDefaultFlag() {
		String defaultStr = ConfigManager.getInstance().getString("default_p_list");
		if (defaultStr.equals("")) {
			return (Integer)ConfigManager.getInstance().get(SUPPORTED_LIST_KEY);
		} else {
			return Integer.parseInt(defaultStr, 16);
		}
	}

	/**
	 * Returns the server's allowed-method mask, or 0 when none is available. On the first
	 * successful read it decrypts p_server_list, takes result.code and result.priority, caches
	 * them and applies the priorities to the methods. Any parse failure is printed and leaves 0.
	 */
	static int getServerFlag() {
		int flag = 0;
		if (cachedList != null) {
			flag = Integer.parseInt(cachedList.code, 16);
		} else {
			Context ctx = PaymentPlugin.getInstance().getApplicationContext();
			SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(ctx);
			String plistJson = prf.getString("p_server_list", null);
			StringCipher dc = new StringCipher(CIPHER_KEY);

			plistJson = dc.decrypt(plistJson);
			// A null decrypted value skips parsing and leaves the flag at 0.
			if (plistJson != null) {
				try {
					JSONObject jso = new JSONObject(plistJson);
					JSONObject result = jso.getJSONObject("result");
					String code = result.optString("code");
					JSONArray priorityJso = result.optJSONArray("priority");

					ArrayList<Integer> priorityArr = null;
					if (priorityJso != null) {
						int c = priorityJso.length();
						priorityArr = new ArrayList<Integer>(c);
						for (int i = 0; i < c; i++) {
							int p = priorityJso.getInt(i);
							priorityArr.add(p);
						}
					}

					// The code is parsed before the cache is built. A missing or non-hex code
					// therefore throws here, leaves cachedList null, and the next call reads
					// preferences again.
					flag = Integer.parseInt(code, 16);

					cachedList = new PaymentList();

					cachedList.code = code;
					cachedList.priority = priorityArr;
					applyPriority(cachedList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return flag;

	}

	/**
	 * Queues PriorityFetchTask on the shared pool and returns at once.
	 */
	public static void startPriorityFetch() {
		ThreadPool.getExecutor().execute(new PriorityFetchTask());
	}



	/**
	 * Stores the list as the cache before validating it. Priorities are only applied when there
	 * are exactly 32 of them and at least one is nonzero.
	 */
	private static void applyPriority(PaymentList pl) {

		if (pl == null) {
			return;
		}

		cachedList = pl;

		ArrayList<Integer> priority = pl.priority;

		if (priority == null) {
			return;
		}

		int count = priority.size();
		if (count != PRIORITY_COUNT) {
			Log.e(TAG, "priority is an array with length " + count);
			return;
		}

		boolean allZero = true;
		for (int p : priority) {
			if (p != 0) {
				allZero = false;
				break;
			}
		}

		if (allZero) {
			if (ServerConfig.verbose) {
				Log.i(TAG, "priorities are all 0, ingore");
			}
			return;
		}

		for (PaymentMethod method : PaymentPlugin.getInstance().getMethods()) {
			int flag = method.flag;
			int pos = -1;
			// Finds the highest set bit by shifting right until exactly 1 remains. Flag 0x8 gives
			// i=3, and so does 0xC, so each takes priority.get(3). Only a zero flag finds no
			// position and keeps its old priority.
			for (int i = 0; i < PRIORITY_COUNT; i++) {
				int shift = (flag) >>> i;
				if (shift == 1) {
					pos = i;
					break;
				}
			}

			if (pos == -1) {
				Log.e(TAG, "unexpected flag=" + Integer.toHexString(method.flag));
			} else {
				method.priority = priority.get(pos);
				if (ServerConfig.verbose) {
					Log.i(TAG, "assign priority " + method.priority + " to method [" + method.pluginName + "]");
				}
			}
		}
	}

	/**
	 * One row of server limit data, keyed by method flag.
	 */
	private static final class MethodLimit {
		int flag;
		float dayAmount;
		float monthAmount;
	}

	/**
	 * Parses the result array into limits keyed by flag. The id drops its first two characters and
	 * the rest is read as hex. A later row with the same flag replaces an earlier one. A bad row
	 * stops parsing, but rows read before it are still applied.
	 */
	static void applyLimits(String json) {
		SparseArray<MethodLimit> limits = new SparseArray<MethodLimit>();

		if (json != null) {
			try {
				JSONObject jso = new JSONObject(json);
				JSONArray arr = jso.getJSONArray("result");
				int c = arr.length();
				for (int i = 0; i < c; i++) {
					JSONObject item = (JSONObject)arr.get(i);
					String idsstr = item.optString("id");
					double nDaySum = item.getDouble("day_amount");
					double nMonthSum = item.getDouble("month_amount");

					MethodLimit limit = new MethodLimit();
					limit.flag = Integer.valueOf(idsstr.substring(2), 16);
					limit.dayAmount = (float)nDaySum;
					limit.monthAmount = (float)nMonthSum;

					limits.put(limit.flag, limit);
				}
			} catch (Exception e) {
				if (ServerConfig.verbose) {
					e.printStackTrace();
				}
			}
		}

		int c = limits.size();
		for (int i = 0; i < c; i++) {
			MethodLimit limit = limits.valueAt(i);
			for (PaymentMethod method : PaymentPlugin.getInstance().getMethods()) {
				if (method.flag != limit.flag) {
					continue;
				}

				// Server limits replace a method's own only when both day and month values are
				// positive; zero or negative values leave the existing limits in place.
				if (limit.dayAmount > 0 && limit.monthAmount > 0) {
					method.limitDay = limit.dayAmount;
					method.limitMonth = limit.monthAmount;

					if (ServerConfig.verbose) {
						Log.i(TAG, "reassign limit, day=" + limit.dayAmount + ", month=" + limit.monthAmount
								+ ", method=" + method.pluginName);
					}
				}
			}
		}

	}

	/**
	 * Returns the decrypted p_server_limit preference, in the JSON form that applyLimits parses.
	 */
	static String readLimitCache(Context ctx) {
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(ctx);
		String plistJson = prf.getString("p_server_limit", null);
		StringCipher dc = new StringCipher(CIPHER_KEY);

		return dc.decrypt(plistJson);
	}

	/**
	 * Queues LimitFetchTask on the shared pool and returns at once.
	 */
	public static void startLimitFetch() {
		ThreadPool.getExecutor().execute(new LimitFetchTask());
	}

	/**
	 * Any failure, such as a missing plugin or one of another type, yields the empty string.
	 */
	static String getCmccChannel2() {
		String channel2 = "";
		try {
			CmccPaymentInterface pif = (CmccPaymentInterface)PluginManager.getInstance(null).getPlugin("pay_cm");
			channel2 = pif.getCmccChannel();
		} catch (Exception e) {
		}
		return channel2;
	}

	/**
	 * ORs the flags of plugins that report themselves enabled; a plugin that throws is skipped. No
	 * enabled plugin aborts with an exception. Every bit of default_p_list must also be supported:
	 * default 0x7 with supported 0x5 fails and logs 0x2 as the missing bits.
	 */
	public static void checkSupportedFlags() {
		int supportedFlag = 0x00000000;

		for (PaymentMethod method : PaymentPlugin.getInstance().getMethods()) {
			PluginDescriptor paymentPluginDescriptor = PluginManager.getInstance(null).getDescriptor(method.pluginName);
			try {
				PaymentInterface pf = (PaymentInterface)paymentPluginDescriptor.getPluginInstance();
				if (pf.isEnabled()) {
					supportedFlag |= method.flag;
				}
			} catch (Exception e) {
			}
		}

		if (supportedFlag == 0) {
			throw new RuntimeException("supported_p_list = 0");
		}

		if (ServerConfig.verbose) {
			Log.d(TAG, SUPPORTED_LIST_KEY + " = " + Integer.toHexString(supportedFlag));
		}

		ConfigManager.getInstance().put(SUPPORTED_LIST_KEY, supportedFlag);

		String defaultStr = ConfigManager.getInstance().getString("default_p_list");

		if (defaultStr.equals("")) {
			// Default not explicitly set yet. It shall 'inherit' supported list.
			return;
		} else {
			int needCheck = Integer.parseInt(defaultStr, 16);
			if ((needCheck & supportedFlag) != needCheck) {
				Log.e(TAG, "supported_p_list=" + Integer.toHexString(supportedFlag) + ", default_p_list=" + defaultStr);
				Log.e(TAG, "[" + Integer.toHexString(~supportedFlag & needCheck)
						+ "] not supported, but they exist in default_p_list");
				throw new RuntimeException("invalid 'default_p_list', see error logs above");
			}
		}
	}

}
