/*
 * Drives the game's Java bridges as the native game calls them and checks what comes back, partly
 * through a log file named by BNB_NATIVE_LOG in which each call handed to the native game appears
 * as a line. Before each test the SDK is cleared, the server started, a ready SIM inserted and the
 * activity set up. logMark then limits nativeLog to what the test itself caused.
 */
package com.weltatro.ttppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dornero.android.payment.frame.ui.SkynetPayActivity;
import com.s1.lib.internal.ConfigManager;
import com.umeng.analytics.MobclickAgent;
import com.weltatro.ttppt.iap.DSInPurchase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.egame.terminal.smspay.EgamePay;
import testsupport.TestSdk;

/**
 * The game's start and its bridges, driven as the native game calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class BnBAndroidTest {

    /**
     * new File throws NullPointerException when BNB_NATIVE_LOG is unset, so the variable must be
     * set for any test of this class to run.
     */
    private static final File NATIVE_LOG = new File(System.getenv("BNB_NATIVE_LOG"));

    private BnBAndroid activity;
    private Application application;
    private long logMark;

    @Before
    public void startGame() {
        TestSdk.reset();
        TestSdk.server();
        TestSdk.insertSim("46003");
        application = RuntimeEnvironment.getApplication();
        // The SIM goes in before setup so it is already in place when the activity starts.
        activity = Robolectric.buildActivity(BnBAndroid.class).setup().get();
        logMark = NATIVE_LOG.length();
    }

    /** Waits for the native game to have been handed this call since the test began. */
    private void awaitNative(String call) {
        // The trailing newline makes the match exact: "ReturnRedeemResult(208)" does not match a
        // line reading "ReturnRedeemResult(2080)".
        TestSdk.await(() -> nativeLog().contains("native game: " + call + "\n"));
    }

    private String nativeLog() {
        try {
            byte[] all = NATIVE_LOG.exists() ? Files.readAllBytes(NATIVE_LOG.toPath()) : new byte[0];
            // Reads from logMark to the end: with a mark of 120 and a 150-byte file that is bytes
            // 120 to 149, while a missing or shorter file gives an offset at its end and a length
            // of 0, hence an empty string.
            return new String(all, (int) Math.min(logMark, all.length), (int) Math.max(0, all.length - logMark), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void openPayScreen() {
        TestSdk.await(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(SkynetPayActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the pay screen runs
        // only once it is built here from its intent.
        Robolectric.buildActivity(SkynetPayActivity.class, intent).setup();
    }

    @Test
    public void dxPayGoesThroughThePayScreenToIapResult() {
        assertEquals(0, DSInPurchase.isProductPurchased(205));
        DSInPurchase.DXPay(205);
        openPayScreen();
        // Unpaid, the native game gets -1 for product 205; after EgamePay.paid is set, the same
        // path gives 0, and the purchase check still answers 0.
        awaitNative("IAPResult(205, -1)");
        assertEquals(0, DSInPurchase.isProductPurchased(205));

        EgamePay.paid = true;
        DSInPurchase.DXPay(205);
        openPayScreen();
        awaitNative("IAPResult(205, 0)");
        assertEquals(0, DSInPurchase.isProductPurchased(205));

        // The test opens no pay screen for 199 and still expects an IAPResult of -1.
        DSInPurchase.DXPay(199);
        awaitNative("IAPResult(199, -1)");
    }

    @Test
    public void redeemedCodeReturnsTheGamesProductNumber() {
        TestSdk.server().redeemCodes.put("DIAMONDS-60", "com.weltatro.ttppt.diamond60");
        DSInPurchase.showRedeemView();
        TestSdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("DIAMONDS-60");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNative("ReturnRedeemResult(208)");
    }

    /** Turns System.exit into an exception that carries the status. */
    static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void sdkExitConfirmExitsAndCancelStays() {
        DSInPurchase.notifySDKExit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel is clicked before NoExit is installed, and the looper is idled so any work the
        // click posted runs.
        shadowOf(Looper.getMainLooper()).idle();

        DSInPurchase.notifySDKExit();
        System.setSecurityManager(new NoExit());
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the click and the idle ended without an exception; an AssertionError
            // is not a SecurityException, so it passes the catch and fails the test.
            throw new AssertionError("the game did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void soundAndOperatorVersionFollowTheChannel() {
        assertEquals(1, DSInPurchase.isOperaterVersion());
        assertEquals(1, DSInPurchase.isSoundEnable());
        ConfigManager.getInstance().put("pay", "none");
        assertEquals(0, DSInPurchase.isOperaterVersion());
        assertEquals(1, DSInPurchase.isSoundEnable());
    }

    @Test
    public void goToCommentOpensTheUrl() {
        JniBnBHelper.goToComment("http://127.0.0.1:18765/comment");
        TestSdk.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:18765/comment", intent.getDataString());
    }

    @Test
    public void netTimeIsFirstTheDefaultThenTodayFromTheServer() {
        assertEquals("1900-1-1", JniBnBHelper.getNetTime());
        // Today's date in yyyy-M-d, so the month and day carry no leading zero.
        awaitNative("ReturnNettime(" + new SimpleDateFormat("yyyy-M-d", Locale.US).format(new Date()) + ")");
    }

    @Test
    public void analyticsEventsReachTheAgentOnlyAfterInitCtx() {
        MobclickAgent.events.clear();
        TestSdk.setStatic("com.weltatro.ttppt.UmengStatistics", "ctxMainContext", null);
        UmengStatistics.NewEvent("dropped");
        assertTrue(MobclickAgent.events.isEmpty());

        UmengStatistics.InitCtx(activity);
        UmengStatistics.NewEventWithLabel("level", "3");
        UmengStatistics.BeginEvent("play");
        UmengStatistics.EndEvent("play");
        UmengStatistics.ModeTimeReport("mode", 2, 45);
        UmengStatistics.InPurchaseReport("buy", "coins", 6);
        // ModeTimeReport's 45 arrives as given, while InPurchaseReport's 6 arrives as 6000.
        assertEquals(Arrays.asList("event level 3", "begin play", "end play", "duration mode 2 45",
                "duration buy coins 6000"), MobclickAgent.events);
    }
}
