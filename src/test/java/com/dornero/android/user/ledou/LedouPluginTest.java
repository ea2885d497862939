/*
 * Tests LedouPlugin's login form, both in a dialog and as an embedded view. Covered cases are
 * password sign-in, wrong password, quick sign-in with a generated account, registration, the
 * saved-name path that sends "******" and uses the stored token, and the forgot-password tip.
 * Accounts are made on the shared SdkServer through TestSdk.newAccount, and results arrive in a
 * callback list that awaitResult reads.
 */
package com.dornero.android.user.ledou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkstub.SdkServer;
import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class LedouPluginTest {

    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private Context context;
    private Activity activity;
    private UserInterface user;
    private LedouPlugin ledou;
    private SdkServer server;

    @Before
    public void startSdk() {
        context = TestSdk.start();
        server = TestSdk.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        user = (UserInterface) PluginManager.getInstance(context).getPlugin("user");
        ledou = (LedouPlugin) PluginManager.getInstance(context).getPlugin("ledou");
    }

    /**
     * Registers an account, saved on this device as Ledou saves it, or not.
     */
    private String newAccount(String password, boolean saved) {
        // Index 0 is the account name; when saved is true, all three values also go to the
        // plugin's user helper.
        String[] account = TestSdk.newAccount(password);
        if (saved) {
            ledou.getUserHelper().saveAccount(account[0], account[1], account[2]);
        }
        return account[0];
    }

    private static LedouPlugin.LoginParams params(String name, String password) {
        LedouPlugin.LoginParams params = new LedouPlugin.LoginParams();
        params.username = name;
        params.password = password;
        return params;
    }

    private Dialog openLoginDialog() {
        // Logging in through the user plugin with LEDOU_LOGIN opens LedouPlugin's dialog; the wait
        // covers both its creation and its showing.
        user.login(activity, "extra", UserInterface.LoginType.LEDOU_LOGIN, results::add);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Works on the dialog's decor view and on the embedded view alike, since both hold the same
     * input ids.
     */
    private static void type(View form, String name, String password) {
        ((EditText) form.findViewById(LedouPlugin.USERNAME_INPUT_ID)).setText(name);
        ((EditText) form.findViewById(LedouPlugin.PASSWORD_INPUT_ID)).setText(password);
    }

    /**
     * get(0) leaves the result in the list; each test reads only its first result, and JUnit gives
     * each test a fresh list.
     */
    private PluginResult awaitResult() {
        TestSdk.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void signInInTheLoginDialog() {
        String name = newAccount("secret1", false);
        Dialog dialog = openLoginDialog();
        type(dialog.getWindow().getDecorView(), name, "secret1");
        dialog.findViewById(LedouPlugin.LOGIN_BUTTON_ID).performClick();

        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        Map<?, ?> tokens = (Map<?, ?>) result.getData();
        // token_key must equal the token the helper now holds.
        assertEquals(ledou.getUserHelper().getAccessToken(), tokens.get("token_key"));
        assertNotNull(tokens.get("token_secret"));
        assertEquals(name, ledou.getUserHelper().getUsername());
        // The dialog closes after success.
        TestSdk.await(() -> !dialog.isShowing());
    }

    @Test
    public void wrongPasswordEndsInErrorWithTheServersMessage() {
        String name = newAccount("secret1", false);
        Dialog dialog = openLoginDialog();
        type(dialog.getWindow().getDecorView(), name, "wrong");
        dialog.findViewById(LedouPlugin.LOGIN_BUTTON_ID).performClick();

        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        // The message is the server's own; the toast adds a prefix to it.
        assertEquals("wrong name or password", result.getMessage());
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign-in failed, wrong name or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickSignInRegistersAGeneratedAccount() {
        Dialog dialog = openLoginDialog();
        dialog.findViewById(LedouPlugin.QUICK_LOGIN_BUTTON_ID).performClick();

        assertEquals(PluginResult.Status.OK, awaitResult().getStatus());
        String name = ((EditText) dialog.findViewById(LedouPlugin.USERNAME_INPUT_ID)).getText().toString();
        String password = ((EditText) dialog.findViewById(LedouPlugin.PASSWORD_INPUT_ID)).getText().toString();
        // The generated name is "Ledou" plus six digits and the password is six digits; each value
        // is passed as the failure message.
        assertTrue(name, name.matches("Ledou\\d{6}"));
        assertTrue(password, password.matches("\\d{6}"));
        assertTrue(server.hasAccount(name, password));
        assertEquals(name, ledou.getUserHelper().getUsername());
    }

    @Test
    public void registerAChosenNameAndPassword() {
        // No login call sets the handler on this path, so it is set directly.
        ledou.loginHandler = results::add;
        // nanoTime keeps the chosen name unique on the shared server.
        String name = "chosen" + System.nanoTime();
        ledou.register(params(name, "pass99"));

        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertTrue(server.hasAccount(name, "pass99"));
        assertEquals(((Map<?, ?>) result.getData()).get("token_key"), ledou.getUserHelper().getAccessToken());
    }

    @Test
    public void savedNameWithStarsSignsInFromTheStoredToken() {
        String name = newAccount("secret3", true);
        String storedKey = ledou.getUserHelper().getAccessToken();
        Dialog dialog = openLoginDialog();
        // A saved account pre-fills its name and shows "******" in place of the password.
        assertEquals(name, ((EditText) dialog.findViewById(LedouPlugin.USERNAME_INPUT_ID)).getText().toString());
        assertEquals("******", ((EditText) dialog.findViewById(LedouPlugin.PASSWORD_INPUT_ID)).getText().toString());
        dialog.findViewById(LedouPlugin.LOGIN_BUTTON_ID).performClick();

        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        // The sign-in returns the stored token, which shows no password check was made.
        assertEquals(storedKey, ((Map<?, ?>) result.getData()).get("token_key"));
    }

    @Test
    public void savedNameWithStarsButNoStoredTokenEndsInError() {
        // A saved name with no stored token makes the "******" path end in ERROR.
        context.getSharedPreferences("ledou_account", Context.MODE_PRIVATE).edit().putString("username", "saved").commit();
        ledou.loginHandler = results::add;
        ledou.ledouLoginAction(params("saved", "******"));
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());
    }

    @Test
    public void forgotPasswordTellsHowToFindIt() {
        Dialog dialog = openLoginDialog();
        dialog.findViewById(LedouPlugin.FIND_PWD_ID).performClick();
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The tip text comes from the plugin's string resource.
        assertEquals(ledou.getString("chat_find_pwd_tip"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void embeddedLoginViewSignsIn() {
        String name = newAccount("secret2", false);
        View view = ledou.onCreateView(activity, "extra", results::add);
        // The view from onCreateView is placed in the activity and takes input like the dialog's
        // form.
        activity.setContentView(view);
        type(view, name, "secret2");
        view.findViewById(LedouPlugin.LOGIN_BUTTON_ID).performClick();
        assertEquals(PluginResult.Status.OK, awaitResult().getStatus());
        assertEquals(name, ledou.getUserHelper().getUsername());
    }
}
