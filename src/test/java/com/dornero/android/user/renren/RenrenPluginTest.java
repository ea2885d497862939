/*
 * Drives the renren plugin inside Robolectric by working its dialogs directly: each test starts
 * the SDK, gets the plugin from PluginManager and builds a live Activity, then finds views and
 * clicks them. Every call passes results::add as its callback. awaitResult polls until a result
 * exists and takes the oldest, so results are used in arrival order. Login runs through an
 * account-and-password form. The SNS token runs through a web login dialog whose redirect the test
 * replays into the WebView's client.
 */
package com.dornero.android.user.renren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;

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
import org.robolectric.shadows.ShadowWebView;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class RenrenPluginTest {

    /**
     * Copy-on-write, because the callbacks add to this list while the test thread polls it and
     * removes from it. JUnit builds a new instance per test, so each test starts with the list
     * empty.
     */
    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private RenrenPlugin renren;
    private Activity activity;

    @Before
    public void startSdk() {
        // Runs before the plugin lookup below, so that the lookup sees a started SDK.
        TestSdk.start();
        renren = (RenrenPlugin) PluginManager.getInstance(null).getPlugin("renren");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Waits until at least one result has arrived, then removes the earliest. A later result from
     * the same call stays queued for the next call.
     */
    private PluginResult awaitResult() {
        TestSdk.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private Dialog openForm() {
        // Login is started with the extra info "extra", and the tests expect that value back in
        // each result. The dialog it shows is read from Robolectric's record of the latest dialog.
        renren.login(activity, "extra", results::add);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the view with id 322 to the account and the view with id 357 to the password. Both are
     * cast to EditText, so a changed layout id fails here with a cast or null error.
     */
    private static void type(Dialog form, String name, String password) {
        ((EditText) form.findViewById(322)).setText(name);
        ((EditText) form.findViewById(357)).setText(password);
    }

    @Test
    public void loginFormSignsInWithTheServersTokens() {
        Dialog form = openForm();
        // The nanoTime suffix gives each run a distinct account name.
        type(form, "renren" + System.nanoTime() + "@example.com", "pw1");
        clickSubmit(form);
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        Map<?, ?> data = (Map<?, ?>) result.getData();
        assertNotNull(data.get("token_key"));
        // The extra info passed to login returns unchanged in the result data, and the sign-in
        // also dismisses the form.
        assertEquals("extra", data.get("extra_info"));
        assertFalse(form.isShowing());
    }

    /** The form's last view is its sign-in button. */
    private static void clickSubmit(Dialog form) {
        // Finds the form's container by id 10100 and clicks its final child. A view added after
        // the button would make this click the wrong view.
        ViewGroup formLayout = (ViewGroup) form.findViewById(10100);
        formLayout.getChildAt(formLayout.getChildCount() - 1).performClick();
    }

    @Test
    public void emptyFieldIsToldAndSendsNothingAndBackCancels() {
        Dialog form = openForm();
        type(form, "someone", "");
        clickSubmit(form);
        // Waits because the toast need not be showing by the time the click returns.
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please type your account and password", ShadowToast.getTextOfLatestToast());
        // A failed field check delivers nothing to the callback.
        assertTrue(results.isEmpty());

        ((ViewGroup) form.findViewById(10010)).getChildAt(0).performClick(); // the title bar's back button
        // Backing out of the form gives CANCEL, and the extra info still comes with it.
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.CANCEL, result.getStatus());
        assertEquals("extra", ((Map<?, ?>) result.getData()).get("extra_info"));
    }

    @Test
    public void snsTokenComesFromTheWebLogin() {
        renren.getSnsToken(activity, "extra", results::add);
        // Waits for the web login dialog in particular, not just any dialog.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof RenrenPlugin.WebLoginDialog);
        WebView webView = TestSdk.webViewOf(ShadowDialog.getLatestDialog());
        ShadowWebView shadow = shadowOf(webView);
        // Takes the login URL the WebView last loaded and derives from it the redirect URL.
        // Handing that URL to shouldOverrideUrlLoading acts out the redirect without loading a
        // page.
        String callback = TestSdk.redirectOf(shadow.getLastLoadedUrl());
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, callback);
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        // Cuts the value between "access_token=" (13 characters) and the first '&'. For example,
        // "...?access_token=AB&x=1" gives "AB". This holds only while no '&' comes before the
        // token.
        String token = callback.substring(callback.indexOf("access_token=") + 13, callback.indexOf('&'));
        assertEquals(token, ((Map<?, ?>) result.getData()).get("access_token"));
    }
}
