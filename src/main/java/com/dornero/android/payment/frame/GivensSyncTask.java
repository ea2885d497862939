/*
 * Fetches the current gift set from the server in the background and hands it to the GivensSyncer
 * that created it. Any response other than ERROR or FAILED first records the check time in the
 * given preferences. If the body is text, the task then takes its "result" object, parses it into
 * Givens, stamps each gift with the set's expiry, and passes the object and its re-serialized JSON
 * to saveIfChanged, which decides whether to keep it.
 */
package com.dornero.android.payment.frame;

import android.content.SharedPreferences;
import android.util.Log;

import com.s1.json.core.JsonParser;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.request.RequestResult;
import com.dornero.android.payment.frame.bean.Givens;
import com.dornero.android.payment.frame.bean.Givens.Given;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

final class GivensSyncTask
  implements Runnable
{
  /**
   * Receives the time of the last answered request under "last_givens_check_t", which the syncer
   * reads to decide when to ask again.
   */
  final SharedPreferences preferences;
  final GivensSyncer syncer;

  GivensSyncTask(GivensSyncer syncer, SharedPreferences preferences)
  {
    this.syncer = syncer;
    this.preferences = preferences;
  }

  @Override
  public final void run()
  {
    HashMap params = new HashMap();
    params.put("channel_id", ConfigManager.getInstance().getChannelId());
    params.put("app_key", ConfigManager.getInstance().getString("consumer_key"));

    Object responseBody = RequestManager.request("GET", "sdk_activity_paygift", params, 1048832, null);

    // The timestamp is written even when the body is not a String or later fails to parse, so a
    // bad reply still counts as that day's check.
    boolean isFailed = (responseBody == RequestResult.ERROR) || (responseBody == RequestResult.FAILED);

    if (!isFailed) {
      long t = System.currentTimeMillis();
      this.preferences.edit().putLong("last_givens_check_t", t).commit();
    }
    if ((responseBody instanceof String)) {
      responseBody = ((String)responseBody).trim();
      try {
        JSONObject jsonObj = new JSONObject((String)responseBody);

        // A missing "result" key, a result that is not an object, a null list or a null gift list
        // throws here or in the loop below. The catch then drops the whole update, so nothing is
        // saved.
        String givensStr = jsonObj.getJSONObject("result").toString();
        Givens newGivens = (Givens)new JsonParser().fromJson(givensStr, Givens.class);

        // every gift inherits the expiry time of the whole set
        Iterator gpsItr = newGivens.list.iterator();
        while (gpsItr.hasNext()) {
          Given gps = (Given)gpsItr.next();
          Iterator giftItr = gps.gift.iterator();
          while (giftItr.hasNext()) {
            Given.GivenItem gift = (Given.GivenItem)giftItr.next();
            gift.expired = newGivens.expired;
          }
        }
        // The JSON is built after the expiry copy, so the stored text carries the expiry on every
        // gift as well.
        JsonParser jsonParser = new JsonParser();
        String json = jsonParser.toJson(newGivens);

        this.syncer.saveIfChanged(this.syncer.givens, newGivens, json);
      } catch (Exception e) {
        if (ServerConfig.verbose)
          Log.w("GivensSyncer", "parse gps error, msg=" + e.toString());
      }
    }
  }
}
