/*
 * Robolectric tests of the game plug-in as PluginManager loads it under TestSdk, driven through
 * GameAbstract against a stub SDK server. Results reach a shared list through results::add and are
 * taken one at a time by awaitResult, so each test reads them in the order its calls answer.
 * Several tests switch the "pay" setting in ConfigManager to change channel behaviour, and some
 * need TestSdk.signIn first. A local PaymentInterface plug-in registered as "pay_cm" records what
 * showExit hands it.
 */
package com.dornero.android.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dornero.android.impl.ui.SkynetAboutActivity;
import com.dornero.android.impl.ui.SkynetFeedbackActivity;
import com.dornero.android.impl.ui.SkynetGuideActivity;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.PaymentInterface;
import com.s1.lib.plugin.leisure.interfaces.GameAbstract;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sdkstub.SdkServer;
import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class GamePluginTest {

    /**
     * Thread-safe, as handlers may add results from threads other than the test's while
     * awaitResult polls and removes.
     */
    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private Context context;
    private GameAbstract game;
    private Activity activity;

    @Before
    public void startSdk() {
        context = TestSdk.start();
        // The cast holds only if the plug-in list maps "game" to a GameAbstract subclass; for a
        // name with no loaded plug-in getPlugin returns null.
        game = (GameAbstract) PluginManager.getInstance(context).getPlugin("game");
        // setup() drives the activity through creation and resume so that dialogs can be shown
        // over it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Waits until the list holds a result, then removes the oldest; two pending results therefore
     * come back in the order they were added.
     */
    private PluginResult awaitResult() {
        TestSdk.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** The China Mobile payment plug-in, which this build lacks. */
    public static final class CmccPlugin extends Plugin implements PaymentInterface {
        /**
         * Hold the last showExit arguments so the test can check that the game plug-in forwarded
         * these exact objects.
         */
        Activity exitActivity;
        PluginResultHandler exitCallback;

        @Override
        protected void onInitialize(Context applicationContext) {
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * PaymentInterface declares no showExit, so the game plug-in can reach this method only
         * reflectively, with an Activity and a PluginResultHandler as its parameter types.
         */
        public void showExit(Activity activity, PluginResultHandler callback) {
            exitActivity = activity;
            exitCallback = callback;
        }
    }

    @Test
    public void exitDialogConfirmGivesOkAndCancelGivesCancel() {
        // The same exit dialog answers both ways: the positive button gives OK, then a second
        // dialog's negative button gives CANCEL, each taken from results in turn.
        game.showExit(activity, results::add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PluginResult.Status.OK, awaitResult().getStatus());

        game.showExit(activity, results::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(PluginResult.Status.CANCEL, awaitResult().getStatus());
    }

    @Test
    public void exitOnTheCmChannelGoesToThePayCmPlugin() {
        CmccPlugin cmcc = new CmccPlugin();
        TestSdk.register("pay_cm", cmcc);
        // With pay set to "CM", showExit is expected to hand off to pay_cm; nothing is awaited, as
        // the test checks only that the same activity and callback arrived there.
        ConfigManager.getInstance().put("pay", "CM");
        // Kept in a variable so assertSame compares this exact handler; a second results::add
        // could be a different object.
        PluginResultHandler callback = results::add;
        game.showExit(activity, callback);
        assertSame(activity, cmcc.exitActivity);
        assertSame(callback, cmcc.exitCallback);
    }

    @Test
    public void pagesOpenFromTheApplicationContext() {
        Application application = (Application) context;
        // opens[i] and pages[i] are paired by index: about, guide, feedback.
        Runnable[] opens = {game::showAboutPage, game::showGuidePage, game::showFeedbackPage};
        Class<?>[] pages = {SkynetAboutActivity.class, SkynetGuideActivity.class, SkynetFeedbackActivity.class};
        for (int i = 0; i < pages.length; i++) {
            Class<?> page = pages[i];
            opens[i].run();
            Intent intent = shadowOf(application).getNextStartedActivity();
            assertEquals(page.getName(), intent.getComponent().getClassName());
            // NEW_TASK is needed because the pages start from the application context, which has
            // no task of its own.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // Building each page from its intent checks that it can be created the way it was
            // started.
            Robolectric.buildActivity((Class<? extends Activity>) page, intent).setup();
        }
    }

    @Test
    public void feedbackPageSendsWithThePlayerAndGameIds() {
        // Signing in gives the user plug-in a PID, which the feedback must carry as player_id.
        TestSdk.signIn();
        SdkServer server = TestSdk.server();
        // Counted first so that the test reads only the feedback it adds, whatever the server
        // already holds.
        int before = server.feedbacks.size();
        Activity page = Robolectric.buildActivity(SkynetFeedbackActivity.class).setup().get();
        ((EditText) page.findViewById(SkynetFeedbackActivity.CONTACT_INPUT_ID)).setText("me@example.com");
        ((EditText) page.findViewById(SkynetFeedbackActivity.CONTENT_INPUT_ID)).setText("Great game");
        page.findViewById(SkynetFeedbackActivity.SEND_BUTTON_ID).performClick();

        // Waits for both the new feedback on the server and the page finishing, so the page is
        // expected to close after a send.
        TestSdk.await(() -> server.feedbacks.size() > before && page.isFinishing());
        Map<String, String> sent = server.feedbacks.get(before);
        assertEquals("Great game", sent.get("desc"));
        assertEquals("me@example.com", sent.get("email"));
        UserInterface user = (UserInterface) PluginManager.getInstance(null).getPlugin("user");
        assertEquals(user.getExtendValue("PID"), sent.get("player_id"));
        assertEquals("2001", sent.get("game_id"));
    }

    @Test
    public void emptyFeedbackIsAnErrorAndSendsNothing() {
        SdkServer server = TestSdk.server();
        int before = server.feedbacks.size();
        // Empty content is rejected before any request, so the server's count stays at before.
        game.postFeedback("me@example.com", "", results::add);
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        assertEquals("empty feedback content", result.getMessage());
        assertEquals(before, server.feedbacks.size());
    }

    @Test
    public void savedGameDataDownloadsBackByteForByte() {
        TestSdk.signIn();
        // Includes zero, 0xff and newline bytes so that any text decoding or trimming on the way
        // would change the array.
        byte[] data = {0, 1, 2, (byte) 0xff, 'a', '\n', 0};
        game.saveGameData("slot1", data, results::add);
        assertEquals(PluginResult.Status.OK, awaitResult().getStatus());
        game.downloadGameData("slot1", results::add);
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertArrayEquals(data, (byte[]) result.getData());

        // A name never saved gives ERROR with that name in the message.
        game.downloadGameData("never_saved", results::add);
        result = awaitResult();
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        assertEquals("no archive never_saved", result.getMessage());
    }

    @Test
    public void cloudSaveRules() throws Exception {
        // These run without signIn and still answer ERROR, while the unsigned save below is
        // silently dropped, so argument checks come before the sign-in check.
        game.saveGameData("", new byte[] {1}, results::add);
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());
        game.saveGameData("slot", new byte[0], results::add);
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());
        game.downloadGameData("", results::add);
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());

        // not signed in: nothing is sent and the callback hears nothing
        game.saveGameData("slot", new byte[] {1}, results::add);
        // A fixed wait, since silence cannot be awaited; a callback arriving after 300 ms would go
        // unnoticed.
        Thread.sleep(300);
        assertTrue(results.isEmpty());
    }

    @Test
    public void moreGamesAndChannelFlagsFollowThePaySetting() {
        Application application = (Application) context;
        // Each pair is a pay setting and the URL that showMoreGames must open for it.
        String[][] channels = {{"cm", "http://g.10086.cn/a/?utm=pl3"}, {"ct", "http://wapgame.189.cn/"}};
        for (String[] channel : channels) {
            ConfigManager.getInstance().put("pay", channel[0]);
            assertTrue(game.isMoreGameEnabled());
            assertTrue(game.isOperaterVersion());
            game.showMoreGames();
            Intent intent = shadowOf(application).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(channel[1], intent.getDataString());
        }
        // "cu" counts as an operator version without a more-games page; "none" turns the operator
        // flag off, leaves sound on, and showMoreGames then starts nothing.
        ConfigManager.getInstance().put("pay", "cu");
        assertFalse(game.isMoreGameEnabled());
        assertTrue(game.isOperaterVersion());
        ConfigManager.getInstance().put("pay", "none");
        assertFalse(game.isOperaterVersion());
        assertTrue(game.isSoundEnabled());
        game.showMoreGames();
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void downloadFromAStalledServerGivesUp() throws Exception {
        // A listening socket with a backlog of 1 that never accepts or answers, so the client
        // connects but gets no reply.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Run on another thread so get can bound the wait at 30 seconds; downloadFile must
            // give up within that and return null.
            Future<byte[]> download = Executors.newSingleThreadExecutor()
                    .submit(() -> ((GamePlugin) game).downloadFile("http://127.0.0.1:" + stalled.getLocalPort() + "/save"));
            assertNull(download.get(30, TimeUnit.SECONDS));
        }
    }
}
