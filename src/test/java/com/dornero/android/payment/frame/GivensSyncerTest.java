/*
 * Tests how gift sets ("givens") reach the payment plugin and when they stop applying. The first
 * test changes the shared SdkServer's gift set between SDK starts, and moves the stored last-check
 * time back, to show that a new set is fetched only once a day has passed. The second test builds
 * GivensSyncer objects around a hand-parsed set to check purchase marking, the one_hit rule and
 * expiry.
 */
package com.dornero.android.payment.frame;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dornero.android.payment.frame.bean.Givens;
import com.s1.json.core.JsonParser;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.interfaces.PaymentFrameAbstract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkstub.SdkServer;
import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class GivensSyncerTest {

    private static final String COINS = "com.weltatro.ttppt.coin1000";
    private static final String DIAMONDS = "com.weltatro.ttppt.diamond60";

    /**
     * Passes null to PluginManager.getInstance, so it must run after TestSdk.start has created the
     * plugins.
     */
    private static PaymentFrameAbstract payment() {
        return (PaymentFrameAbstract) PluginManager.getInstance(null).getPlugin("payment");
    }

    @Test
    public void giftsComeFromTheSetSyncedAtMostOnceADay() {
        SdkServer server = TestSdk.server();
        // Kept so the finally block can restore the server's set, because later tests read the
        // same server.
        String original = server.giftSet;
        try {
            Context context = TestSdk.start();
            // The gift set loads after start, so the test waits until the answer is no longer
            // empty.
            TestSdk.await(() -> !"[]".equals(payment().getGivensForProduct(COINS)));
            assertEquals("[{\"name\":\"diamond\",\"count\":10,\"expired\":4102444800000}]", payment().getGivensForProduct(COINS));

            // Same set under a new id with count 20. After a restart within the same day, the old
            // count 10 is still served.
            server.giftSet = original.replace("act_winter", "act_spring").replace("\"count\": 10", "\"count\": 20");
            TestSdk.start();
            assertEquals("[{\"name\":\"diamond\",\"count\":10,\"expired\":4102444800000}]", payment().getGivensForProduct(COINS));

            // Moves the last check two days back (2 × 86400000 ms), so the next start fetches the
            // set again and count 20 appears.
            context.getSharedPreferences("skynet", 0).edit()
                    .putLong("last_givens_check_t", System.currentTimeMillis() - 2 * 86400000L).commit();
            TestSdk.start();
            TestSdk.await(() -> payment().getGivensForProduct(COINS).contains("\"count\":20"));
        } finally {
            server.giftSet = original;
        }
    }

    /**
     * Replaces the syncer's givens with a two-entry set whose gifts carry no expired field of
     * their own, so they come out with "expired":0.
     */
    private static GivensSyncer syncerWith(int oneHit, long expired) {
        GivensSyncer syncer = new GivensSyncer(TestSdk.start());
        syncer.givens = new JsonParser().fromJson("{\"id\":\"g\",\"expired\":" + expired + ",\"one_hit\":" + oneHit
                + ",\"list\":[{\"product_identifier\":\"" + COINS + "\",\"gift\":[{\"name\":\"diamond\",\"count\":1}]},"
                + "{\"product_identifier\":\"" + DIAMONDS + "\",\"gift\":[{\"name\":\"coin\",\"count\":2}]}]}", Givens.class);
        return syncer;
    }

    @Test
    public void oneHitSetEndsWithAnyPurchaseOtherwiseOnlyTheProductsOwn() {
        long future = System.currentTimeMillis() + 86400000L;
        // one_hit 1: buying COINS ends the whole set, so DIAMONDS also gives nothing.
        GivensSyncer oneHit = syncerWith(1, future);
        oneHit.markPurchased(COINS);
        assertEquals("[]", oneHit.getGiftsForProduct(DIAMONDS));

        // one_hit 0: only the bought product's own gift ends, and DIAMONDS keeps its two coins.
        GivensSyncer eachOwn = syncerWith(0, future);
        eachOwn.markPurchased(COINS);
        assertEquals("[]", eachOwn.getGiftsForProduct(COINS));
        assertEquals("[{\"name\":\"coin\",\"count\":2,\"expired\":0}]", eachOwn.getGiftsForProduct(DIAMONDS));

        // A set that expired one millisecond ago gives nothing, even with no purchase.
        assertEquals("[]", syncerWith(0, System.currentTimeMillis() - 1).getGiftsForProduct(DIAMONDS));
    }
}
