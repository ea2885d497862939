/*
 * Drives PaymentPlugin end to end under Robolectric. A purchase call either answers at once
 * through its callback or starts SkynetPayActivity; the tests then launch that activity's intent
 * to finish the payment. EgamePay.paid decides whether the pay step succeeds, and the shared
 * SdkServer supplies method priorities, limits, redeem codes and order records. Calling start
 * again relaunches the SDK, to check that stored state such as owned products and the total paid
 * survives.
 */
package com.dornero.android.payment.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dornero.android.payment.frame.bean.PaymentMethod;
import com.dornero.android.payment.frame.ui.SkynetPayActivity;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.egame.terminal.smspay.EgamePay;
import sdkstub.SdkServer;
import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class PaymentPluginTest {

    private static final String COINS = "com.weltatro.ttppt.coin1000";
    private static final String FULL_GAME = "com.weltatro.ttppt.active";

    /**
     * Callback results in arrival order; awaitResult takes them from the front.
     */
    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private SdkServer server;
    private Application application;
    private PaymentPlugin payment;
    private Activity game;

    @Before
    public void startSdk() {
        server = TestSdk.server();
        // Resets the server settings that tests change, so one test's priorities or limits do not
        // reach the next; new int[32] starts every priority at zero.
        server.priorities = new int[32];
        server.priorityCode = "7fffffff";
        server.limits.clear();
        // The SIM the tests pay with; methodsOverTheirLimitOrWithoutTheirSimAreFilteredOut swaps
        // it to show the SIM filter.
        TestSdk.insertSim("46003");
        start();
    }

    /**
     * Each call gives a new plugin instance from PluginManager and a new game activity; the tests
     * expect stored state to carry over.
     */
    private void start() {
        application = (Application) TestSdk.start();
        payment = (PaymentPlugin) PluginManager.getInstance(application).getPlugin("payment");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts a purchase and gives the pay screen's intent, if one opened. */
    private Intent purchase(String identifier) {
        // The error and already-owned paths answer through the callback without opening a screen,
        // so the returned intent is null there.
        payment.purchaseProduct(game, identifier, "extra", "", results::add);
        return shadowOf(application).getNextStartedActivity();
    }

    private PluginResult buy(String identifier) {
        // Building the pay activity with the purchase intent runs the payment; its outcome arrives
        // through the callback.
        Robolectric.buildActivity(SkynetPayActivity.class, purchase(identifier)).setup();
        return awaitResult();
    }

    private PluginResult awaitResult() {
        TestSdk.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void unpaidPurchaseEndsInErrorAndNothingOwned() {
        PluginResult result = buy(COINS);
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        assertFalse(payment.isProductPurchased(COINS));
        assertEquals(0f, payment.getTotalPaidAmount(), 0f);
    }

    @Test
    public void paidCoinsAreRecordedAndChargedAgainWhileTheFullGameStaysOwned() {
        // Waits for the gift set first, so the "[]" after the purchase shows the gift was used up
        // and not merely still loading.
        TestSdk.await(() -> !"[]".equals(payment.getGivensForProduct(COINS)));
        EgamePay.paid = true;
        PluginResult result = buy(COINS);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        // Coins are not kept as owned; only the total grows, by their price of 2.
        assertFalse(payment.isProductPurchased(COINS));
        assertEquals(2f, payment.getTotalPaidAmount(), 0f);
        assertEquals("[]", payment.getGivensForProduct(COINS));
        assertEquals(PluginResult.Status.OK, buy(FULL_GAME).getStatus());

        start();
        assertTrue(payment.isProductPurchased(FULL_GAME));
        // 2 for the coins plus the full game's price gives 8.
        assertEquals(8f, payment.getTotalPaidAmount(), 0f);
        assertEquals(PluginResult.Status.ERROR, buy(COINS).getStatus());
    }

    @Test
    public void unknownProductIsAnErrorAndAnOwnedOneIsOkAtOnce() {
        // Unknown identifier: no screen opens, and the error comes straight through the callback.
        assertEquals(null, purchase("com.weltatro.ttppt.none"));
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        assertEquals("No such product", result.getMessage());

        // A valid pay intent whose identifier extra is swapped out tests the activity's own check
        // of its arguments.
        Intent unknown = purchase(COINS).putExtra("identifier", "com.weltatro.ttppt.none");
        Robolectric.buildActivity(SkynetPayActivity.class, unknown).setup();
        assertEquals("invalid args", awaitResult().getMessage());

        EgamePay.paid = true;
        buy(FULL_GAME);
        // Once the full game is owned, no screen opens and the answer is OK at once.
        assertEquals(null, purchase(FULL_GAME));
        result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertEquals("You own this product already", result.getMessage());
    }

    /**
     * Opens the redeem dialog, types the code into its view (an EditText), presses the positive
     * button and waits for the answer.
     */
    private PluginResult redeem(String code) {
        payment.showRedeemView(game, results::add);
        TestSdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return awaitResult();
    }

    @Test
    public void redeemCodeGivesItsProductOrFails() {
        PluginResult refused = redeem("NOPE-123");
        assertEquals(PluginResult.Status.ERROR, refused.getStatus());
        assertEquals("invalid code", refused.getMessage());

        // Only codes the server knows are accepted; the OK message is the product identifier the
        // code maps to.
        server.redeemCodes.put("GIFT-777", "com.weltatro.ttppt.diamond60");
        PluginResult taken = redeem("GIFT-777");
        assertEquals(PluginResult.Status.OK, taken.getStatus());
        assertEquals("com.weltatro.ttppt.diamond60", taken.getMessage());
    }

    @Test
    public void ordersPaidAreReportedAfterASignInAndAtOnceWhileSignedIn() {
        EgamePay.paid = true;
        // Bought while signed out; the test expects the server to record the order only after the
        // sign-in, under that user's PID.
        buy(COINS);
        TestSdk.signIn();
        String pid = (String) ((UserInterface) PluginManager.getInstance(null).getPlugin("user")).getExtendValue("PID");
        TestSdk.await(() -> server.orderRecords.containsKey(pid));
        assertEquals(COINS, server.orderRecords.get(pid).get(0).get("identifier").getAsString());

        // After the relaunch the session is still on, so the next order is reported without
        // another sign-in.
        start();
        EgamePay.paid = true;
        buy(FULL_GAME);
        TestSdk.await(() -> server.orderRecords.get(pid).size() == 2);
        assertEquals(FULL_GAME, server.orderRecords.get(pid).get(1).get("identifier").getAsString());
    }

    @Test
    public void methodIsChosenByTheServersFlagsAndPriorities() {
        server.priorities[2] = 10; // flag 0x4: the Telecom method's bit
        // The test expects priorityCode to pick which flags take part. With "c", both 0x4 and 0x8
        // compete and the higher priority wins: 20 beats 10, so method 9 is chosen, and at 5
        // method 3 is chosen.
        server.priorityCode = "c";
        start();
        // Priorities arrive from the server after start, hence the wait.
        TestSdk.await(() -> payment.getMethod(3).priority == 10);
        PaymentMethod other = new PaymentMethod();
        other.methodId = 9;
        other.pluginName = "pay_ct";
        other.flag = 0x8;
        other.priority = 20;
        payment.getMethods().add(other);
        // Called after the extra method is added, so that method gets the same support check as
        // the configured one.
        MethodsSyncer.checkSupportedFlags();
        assertEquals(9, purchase(COINS).getIntExtra("method", -1));
        other.priority = 5;
        assertEquals(3, purchase(COINS).getIntExtra("method", -1));

        // With an empty code and no extra method, method 3 is the only choice.
        server.priorityCode = "";
        start();
        TestSdk.awaitIdle();
        assertEquals(3, purchase(COINS).getIntExtra("method", -1));

        // With "4", the 0x8 method is left out even at priority 20.
        server.priorityCode = "4";
        start();
        TestSdk.await(() -> payment.getMethod(3).priority == 10);
        other.priority = 20;
        // The relaunch built a fresh method list, so the extra method must be added again.
        payment.getMethods().add(other);
        MethodsSyncer.checkSupportedFlags();
        assertEquals(3, purchase(COINS).getIntExtra("method", -1));
    }

    @Test
    public void methodsOverTheirLimitOrWithoutTheirSimAreFilteredOut() {
        // A day limit of 3 for flag 0x4; the wait below shows it has reached method 3.
        server.limits.add(Map.of("id", "0x4", "day_amount", 3, "month_amount", 100));
        start();
        TestSdk.await(() -> payment.getMethod(3).limitDay == 3f);
        EgamePay.paid = true;
        assertEquals(PluginResult.Status.OK, buy(COINS).getStatus());
        // The coins already spent 2 of the 3, so coin2100 finds no method within the limit.
        assertEquals(null, purchase("com.weltatro.ttppt.coin2100"));
        assertEquals("No way to pay is open on this device", awaitResult().getMessage());

        // With a different SIM, the method's SIM filter drops it and no way to pay is left.
        TestSdk.insertSim("46000");
        start();
        assertEquals(null, purchase("com.weltatro.ttppt.relife"));
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());
    }

    @Test
    public void configReaderReadsTheEncryptedMethods() {
        // The packaged config holds a single method, id 3, with the filters and limits asserted
        // here.
        PaymentMethod ct = payment.getMethod(3);
        assertEquals(1, payment.getMethods().size());
        assertEquals("pay_ct", ct.pluginName);
        assertEquals(0x4, ct.flag);
        assertEquals("ct", ct.payConfigKey);
        assertTrue(ct.needSimFilter && ct.needSmsFilter && ct.needInitedFilter && ct.needGenerateOrder);
        assertFalse(ct.needUserLogin || ct.needCreateOrderFromServer || ct.addIfNoMethods || ct.needNetworkFilter);
        assertEquals(300f, ct.limitDay, 0f);
        assertEquals(100f, ct.testLimitMonth, 0f);

        // With a wrong public key, the reader fails with a RuntimeException. The AssertionError is
        // not a RuntimeException, so if the constructor returned, the error would escape the catch
        // and fail the test.
        ConfigManager.getInstance().put("publicKey", "MIIB");
        try {
            new PaymentConfigReader(application);
            throw new AssertionError("read with a wrong key");
        } catch (RuntimeException e) {
            assertEquals("payment_config.xml can not be parsed", e.getMessage());
        }
    }

    @Test
    public void methodThatCreatesAnOrderSignsInAndPaysWithTheServersOrder() {
        TestSdk.signIn();
        // With this flag the pay flow has the server create the order, which needs the sign-in
        // above; exactly one new order with product_id "205" is expected.
        payment.getMethod(3).needCreateOrderFromServer = true;
        EgamePay.paid = true;
        int before = server.orders.size();
        assertEquals(PluginResult.Status.OK, buy(COINS).getStatus());
        assertEquals(before + 1, server.orders.size());
        assertEquals("205", server.orders.get(before).get("product_id"));
    }
}
