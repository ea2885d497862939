/*
 * Keeps a gift set in memory and in encrypted default preferences, refreshes it at most once a day
 * through GivensSyncTask, and answers which gifts go with a product. syncGivensIfDue reloads the
 * stored set and may start the task on the thread pool; the task later calls back into
 * saveIfChanged. markPurchased and getGiftsForProduct read and change the same in-memory set. The
 * synchronized methods share the instance lock.
 */
package com.dornero.android.payment.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.s1.json.core.JsonParser;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.crypto.StringCipher;
import com.s1.lib.internal.ThreadPool;
import com.dornero.android.payment.frame.bean.Givens;
import com.dornero.android.payment.frame.bean.Givens.Given;

import java.util.ArrayList;
import java.util.Iterator;

public final class GivensSyncer {
	/**
	 * In-memory set, replaced by syncGivensIfDue from storage and by saveIfChanged from the
	 * server, and changed in place by markPurchased. It is null when nothing is stored or the
	 * stored text cannot be read back.
	 */
	Givens givens;
	private static final String EMPTY_JSON_ARRAY = "[]";
	/**
	 * Stays true until one getGiftsForProduct call finds the set unexpired; from then on that call
	 * skips the expiry test on this instance, even if the set is later replaced.
	 */
	private boolean expiryPending = true;
	private Context context;
	private static final String cipherKey = "CIPHER_KEY_PLACEHOLDER";
	private static final String LOG_TAG = "GivensSyncer";

	GivensSyncer(Context context) {
		this.context = context;
	}

	final void syncGivensIfDue() {
		this.givens = loadCachedGivens();
		SharedPreferences defaultSharedPrefs = this.context.getSharedPreferences("skynet", 0);

		// -1 means no answered check was ever recorded. Example: last check at 1,000 ms and now
		// 86,401,000 ms gives 86,400,000, which meets the one-day bound, so the task runs.
		long lastCheckDuration = defaultSharedPrefs.getLong("last_givens_check_t", -1L);
		long timeDuration = System.currentTimeMillis() - lastCheckDuration;

		// check at most once a day
		boolean shouldSync = (lastCheckDuration == -1L) || (timeDuration >= 86400000L);
		if (!shouldSync) {
			if (ServerConfig.verbose) {
				Log.i("GivensSyncer", "givens checked in less than a day");
			}

		} else {
			// The task writes its timestamp into these "skynet" preferences, while the gift set
			// itself is stored in the default preferences.
			ThreadPool.getExecutor().execute(new GivensSyncTask(this, defaultSharedPrefs));
		}
	}

	/**
	 * Only the id decides: a new set with the same id as the cached one is not saved, even if its
	 * gifts or flags differ. Both other cases replace the in-memory set and persist the given
	 * JSON.
	 */
	synchronized void saveIfChanged(Givens oldGivens, Givens newGivens, String json) {
		int flag = 0;

		if ((newGivens == null) || (newGivens.id == null)) {
			Log.w("GivensSyncer", "new gps is null or empty");
			return;
		}
		// 3: nothing cached yet, 2: different id, 1: same id
		flag = 3;
		if ((oldGivens != null) && (oldGivens.id != null)) {
			if (oldGivens.id.equals(newGivens.id))
				flag = 1;
			else
				flag = 2;
		}

		if (flag == 1) {
			if (ServerConfig.verbose) {
				Log.i("GivensSyncer", "the same favor, ignore saving");
			}
			return;
		}

		if (ServerConfig.verbose) {
			Log.i("GivensSyncer", "save or update favor, flag=" + flag);
		}
		this.givens = newGivens;
		saveGivens(json);
	}

	final void saveGivens(String json) {
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Uses the same key constant as loadCachedGivens, so the stored text can be decrypted on
		// the next load.
		String ciphertext = new StringCipher(cipherKey).encrypt(json);
		defaultSharedPrefs.edit().putString("p_givens", ciphertext).commit();
	}

	private Givens loadCachedGivens() {
		Givens parsed = null;
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		String json = defaultSharedPrefs.getString("p_givens", null);
		json = new StringCipher(cipherKey).decrypt(json);
		// A decryption result of null, or any parse failure below, yields null, which the other
		// methods treat as having no gift set.
		if (json == null) {
			return null;
		}
		try {
			parsed = (Givens) new JsonParser().fromJson(json, Givens.class);
		} catch (Exception e) {
		}
		return parsed;
	}

	/**
	 * Marks the first Given whose product_identifier equals the argument as purchased, then writes
	 * the whole set back. A null argument, an unknown product or one already marked changes
	 * nothing and writes nothing.
	 */
	public final synchronized void markPurchased(String productIdentifier) {
		Givens current = this.givens;
		if (current == null) {
			return;
		}
		ArrayList gps = current.list;
		if (gps == null) {
			return;
		}

		Given concernedGps = null;
		Iterator iterator = gps.iterator();
		while (iterator.hasNext()) {
			Given gp = (Given) iterator.next();

			if ((gp == null) || (gp.product_identifier == null) || (!gp.product_identifier.equals(productIdentifier))) {
				continue;
			}
			concernedGps = gp;
			break;
		}

		if (concernedGps == null) {
			return;
		}

		if (concernedGps.purchased) {
			if (ServerConfig.verbose) {
				Log.i("GivensSyncer", "purchased once");
			}
			return;
		}

		concernedGps.purchased = true;
		if (ServerConfig.verbose) {
			Log.i("GivensSyncer", "new item purchased, idf=" + concernedGps.product_identifier);
		}
		JsonParser builder = new JsonParser();
		String json = builder.toJson(current);
		saveGivens(json);
	}

	public final synchronized String getGiftsForProduct(String productIdentifier) {
		// Every early exit returns this empty JSON array, never null.
		String json = "[]";
		Given purchagedGps = null;

		Givens current = this.givens;
		if (current == null) {
			if (ServerConfig.verbose)
				Log.w("GivensSyncer", "no given products");
			return json;
		}

		if (this.expiryPending) {
			if (current.expired < System.currentTimeMillis()) {
				if (ServerConfig.verbose) {
					Log.w("GivensSyncer", "givens expired");
				}
				return json;
			}
			this.expiryPending = false;
		}

		ArrayList gps = current.list;
		if (gps == null) {
			if (ServerConfig.verbose) {
				Log.i("GivensSyncer", "givens list is null");
			}
			return json;
		}
		if (gps.size() == 0) {
			if (ServerConfig.verbose) {
				Log.i("GivensSyncer", "givens list.size() is 0");
			}
			return json;
		}

		// After the loop, purchagedGps1 is the last Given matching the product, since the loop
		// never breaks. purchagedGps is non-null if any Given is purchased: it holds the match
		// found so far, or the purchased Given itself if no match came before it.
		Given purchagedGps1 = null;
		Iterator iterator = gps.iterator();
		while (iterator.hasNext()) {
			Given gp = (Given) iterator.next();

			if ((gp != null) && (gp.product_identifier != null) && (gp.product_identifier.equals(productIdentifier))) {
				purchagedGps1 = gp;
			}

			if ((gp != null) && gp.purchased) {
				purchagedGps = purchagedGps1 == null ? gp : purchagedGps1;
			}

		}
		// With one_hit 1, any purchase in the set blocks all gifts. Example: for the list [A
		// purchased, B], asking for B sets purchagedGps to A, so "[]" is returned. With one_hit 0
		// only B's own flag counts, so B's gifts come back as JSON.
		if (current.one_hit == 1) {
			if ((purchagedGps != null) || (purchagedGps1 == null)) {
				if (!ServerConfig.verbose)
					return json;
				Log.i("GivensSyncer", "target not found or one purchased, one_hit=1");
				return json;
			}

			ArrayList gifts = purchagedGps1.gift;
			if ((gifts == null) || (gifts.size() == 0)) {
				return json;
			}
			return new JsonParser().toJson(gifts);
		}

		if ((purchagedGps1 == null) || (purchagedGps1.purchased)) {
			if (ServerConfig.verbose) {
				Log.i("GivensSyncer", "target not found or it has been purchased, one_hit=0");
			}
			return json;
		}

		ArrayList gifts = purchagedGps1.gift;
		if ((gifts == null) || (gifts.size() == 0)) {
			return json;
		}
		return new JsonParser().toJson(gifts);
	}

	public final String getGivensId() {
		return this.givens != null ? this.givens.id : null;
	}
}
