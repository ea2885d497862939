/*
 * Tests the sina plugin's browser authorization, in which login and getSnsToken open an AuthDialog
 * that holds a WebView. The tests act out the page flow by calling the WebView client's
 * onPageStarted twice: first with the auth URL the WebView loaded, then with the redirect built
 * from it. awaitAuthPage lets each test rewrite that redirect into a grant, a denial or an unknown
 * token. Results arrive through the callback into the shared list, which awaitResult reads one at
 * a time. The final test builds a dialog and client by hand to check how the redirect URI is
 * learned and how the fragment token is passed on.
 */
package com.dornero.android.user.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class SinaPluginTest {

    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private SinaPlugin sina;
    private Activity activity;

    @Before
    public void startSdk() {
        TestSdk.start();
        sina = (SinaPlugin) PluginManager.getInstance(null).getPlugin("sina");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PluginResult awaitResult() {
        TestSdk.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** Waits for the auth page; its client sees it start, then the page that Sina sends it on to. */
    private SinaPlugin.AuthDialog awaitAuthPage(UnaryOperator<String> redirected) {
        // Waits until the dialog is both an AuthDialog and showing before its WebView is read.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof SinaPlugin.AuthDialog
                && ShadowDialog.getLatestDialog().isShowing());
        SinaPlugin.AuthDialog dialog = (SinaPlugin.AuthDialog) ShadowDialog.getLatestDialog();
        WebView webView = dialog.webView;
        String page = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first page start gives the client the auth URL, from which it stores redirect_uri,
        // as the last test checks. The redirect sent next is recognised only against that stored
        // value.
        client.onPageStarted(webView, page, null);
        String redirect = TestSdk.redirectOf(page);
        // The caller's function may rewrite the redirect before the client sees it. Passing r -> r
        // sends it through unchanged.
        client.onPageStarted(webView, redirected.apply(redirect), null);
        return dialog;
    }

    @Test
    public void loginTradesTheAccessTokenForTheServersTokenPair() {
        sina.login(activity, "extra", results::add);
        // An unchanged redirect plays a granted authorization.
        awaitAuthPage(r -> r);
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        Map<?, ?> data = (Map<?, ?>) result.getData();
        assertNotNull(data.get("token_key"));
        assertNotNull(data.get("token_secret"));
    }

    @Test
    public void deniedAuthorizationEndsInAnError() {
        sina.login(activity, "extra", results::add);
        // Renaming the parameter makes "...access_token=TOKEN..." read
        // "...error=access_denied&error_code=TOKEN...", which plays a denial.
        awaitAuthPage(r -> r.replace("access_token=", "error=access_denied&error_code="));
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());
    }

    @Test
    public void refusedTokenIsToldAndClosedPageCancels() throws Exception {
        sina.login(activity, "extra", results::add);
        // Prefixing the token with "x" gives a token the server answers as unknown, as the toast
        // below shows.
        awaitAuthPage(r -> r.replace("access_token=", "access_token=x"));
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("unknown access token"));
        // Gives any late callback time to arrive before asserting that the refused token produced
        // no result.
        Thread.sleep(200);
        assertTrue(results.isEmpty());

        // A new login with new extra info opens the page again. Cancelling it must give CANCEL
        // carrying "again", not the earlier value.
        sina.login(activity, "again", results::add);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof SinaPlugin.AuthDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.CANCEL, result.getStatus());
        assertEquals("again", ((Map<?, ?>) result.getData()).get("extra_info"));
    }

    @Test
    public void snsTokenComesFromThePanelThenFromTheSavedToken() {
        sina.getSnsToken(activity, "first", results::add);
        awaitAuthPage(r -> r);
        Map<?, ?> token = (Map<?, ?>) awaitResult().getData();
        assertNotNull(token.get("access_token"));

        // With a token now saved, this call answers without opening the page, yet it still reports
        // this call's extra info.
        sina.getSnsToken(activity, "second", results::add);
        Map<?, ?> saved = (Map<?, ?>) awaitResult().getData();
        assertEquals(token.get("access_token"), saved.get("access_token"));
        assertEquals("second", saved.get("extra_info"));

        // After clearing, the page must open again, and the new token differs from the first.
        sina.clearSnsToken();
        sina.getSnsToken(activity, "third", results::add);
        assertNotNull(awaitAuthPage(r -> r));
        assertNotEquals(token.get("access_token"), ((Map<?, ?>) awaitResult().getData()).get("access_token"));
    }

    @Test
    public void authPageTakesTheLastRedirectUriAndItsFragmentToken() {
        List<Object> redirects = new CopyOnWriteArrayList<Object>();
        // Sets the plugin's activity field directly, since this test builds the dialog without
        // calling login or getSnsToken.
        sina.activity = activity;
        // Inner-class creation ties the dialog to this plugin. redirects::add collects whatever
        // the dialog passes on.
        SinaPlugin.AuthDialog dialog = sina.new AuthDialog(activity, "about:blank", redirects::add);
        SinaAuthWebViewClient client = new SinaAuthWebViewClient(dialog);
        // The percent-encoded redirect_uri parameter is stored in decoded form.
        client.onPageStarted(dialog.webView, "http://sina.test/auth?redirect_uri=http%3A%2F%2Fback.test%2Fcb", null);
        assertEquals("http://back.test/cb", dialog.redirectUri);
        // A page start at the stored URI turns its fragment into a query.
        // "#access_token=T1&expires_in=9" arrives as "?access_token=T1&expires_in=9" followed by
        // an empty channel_id and a udid. The stored URI is then reset to empty.
        client.onPageStarted(dialog.webView, "http://back.test/cb#access_token=T1&expires_in=9", null);
        assertTrue(((String) redirects.get(0)).startsWith("?access_token=T1&expires_in=9&channel_id=&udid="));
        assertEquals("", dialog.redirectUri);
    }
}
