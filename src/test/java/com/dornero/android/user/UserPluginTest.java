/*
 * Tests the user plugin's sign-in through LedouPlugin's quick login: the session fields it fills,
 * the login listeners it tells, and background login after a relaunch. Background login is checked
 * twice: once with the stored session, and once after that session is wiped, when the saved
 * account must still sign in with the same tokens and PID without showing a dialog.
 */
package com.dornero.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.dornero.android.user.ledou.LedouPlugin;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.leisure.interfaces.OnLoginListener;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class UserPluginTest {

    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

    /**
     * Records each user it is told about; TestSdk.register adds it like any other plugin.
     */
    static final class Listener extends Plugin implements OnLoginListener {
        final List<UserInterface> told = new CopyOnWriteArrayList<UserInterface>();

        @Override
        protected void onInitialize(Context applicationContext) {
        }

        @Override
        public void onUserLoggedIn(UserInterface user) {
            told.add(user);
        }
    }

    private static UserInterface user() {
        return (UserInterface) PluginManager.getInstance(null).getPlugin("user");
    }

    /**
     * Opens the login dialog, presses quick login, then takes and removes the first result.
     */
    private PluginResult quickSignIn(Activity activity) {
        user().login(activity, "", UserInterface.LoginType.LEDOU_LOGIN, results::add);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(LedouPlugin.QUICK_LOGIN_BUTTON_ID).performClick();
        TestSdk.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void signInFillsTheSessionAndTellsTheListeners() {
        TestSdk.start();
        Listener listener = new Listener();
        // Registered after start and before the sign-in, so it should be told exactly once.
        TestSdk.register("listener", listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(user().isAuthorized());
        assertNull(user().getExtendValue("PID"));

        assertEquals(PluginResult.Status.OK, quickSignIn(activity).getStatus());
        assertTrue(user().isAuthorized());
        // The PID is "p" followed by digits.
        assertTrue(((String) user().getExtendValue("PID")).matches("p\\d+"));
        assertEquals("2001", user().getExtendValue("GID"));
        assertEquals(1, listener.told.size());
        // The listener receives the user plugin instance itself.
        assertSame(user(), listener.told.get(0));
    }

    @Test
    public void backgroundLoginUsesTheStoredSessionElseTheSavedAccount() {
        Context context = TestSdk.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<?, ?> tokens = (Map<?, ?>) quickSignIn(activity).getData();
        String pid = (String) user().getExtendValue("PID");

        // Relaunches with the session still in the stored preferences.
        TestSdk.start();
        // Taken before both background logins; the final assertSame shows neither of them opened a
        // new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        user().login(activity, "", UserInterface.LoginType.BACKGROUND_LOGIN, results::add);
        TestSdk.await(() -> !results.isEmpty());
        assertEquals(tokens, results.remove(0).getData());
        assertEquals(pid, user().getExtendValue("PID"));

        // Wiping the stored session leaves only the saved account to sign in from.
        context.getSharedPreferences("skynet_session", Context.MODE_PRIVATE).edit().clear().commit();
        TestSdk.start();
        assertFalse(user().isAuthorized());
        user().login(activity, "", UserInterface.LoginType.BACKGROUND_LOGIN, results::add);
        TestSdk.await(() -> !results.isEmpty());
        assertEquals(tokens, results.get(0).getData());
        assertTrue(user().isAuthorized());
        assertEquals(pid, user().getExtendValue("PID"));
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
