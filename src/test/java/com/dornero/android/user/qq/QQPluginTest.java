package com.dornero.android.user.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;

import java.net.URLEncoder;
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
public class QQPluginTest {

    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private QQPlugin qq;
    private Activity activity;

    @Before
    public void startSdk() {
        TestSdk.start();
        qq = (QQPlugin) PluginManager.getInstance(null).getPlugin("qq");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PluginResult awaitResult() {
        TestSdk.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** Waits for the web dialog and gives its WebView. */
    private WebView awaitWebDialog() {
        // Waits for the login dialog itself, not just any dialog.
        TestSdk.await(() -> ShadowDialog.getLatestDialog() instanceof QQPlugin.LoginDialog);
        return TestSdk.webViewOf(ShadowDialog.getLatestDialog());
    }

    /** The page the WebView loaded last sends it on; the client sees where. */
    private static void follow(WebView webView) {
        // Feeds the redirect of the last loaded URL to the client as the next navigation.
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, TestSdk.redirectOf(shadow.getLastLoadedUrl()));
    }

    @Test
    public void loginEndsWithTheServersTokenPair() {
        qq.login(activity, "extra", results::add);
        WebView webView = awaitWebDialog();
        follow(webView); // the QQ page gives its callback, sent on to the SDK server
        follow(webView); // the SDK server's answer
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        Map<?, ?> data = (Map<?, ?>) result.getData();
        assertNotNull(data.get("token_key"));
        assertNotNull(data.get("token_secret"));
        // extra_info echoes the string passed to login.
        assertEquals("extra", data.get("extra_info"));
        // The dialog closes after success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedLoginShowsTheServersDecodedMessage() {
        qq.login(activity, "extra", results::add);
        WebView webView = awaitWebDialog();
        ShadowWebView shadow = shadowOf(webView);
        // Putting "x" in front of the token value spoils it, so the server refuses; its message
        // comes back encoded, and the toast shows it decoded after the prefix.
        String callback = TestSdk.redirectOf(shadow.getLastLoadedUrl()).replace("access_token=", "access_token=x");
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, callback);
        follow(webView);
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign-in failed， 授权失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snsTokenComesFromTheSavedPairElseTheWebLogin() {
        qq.getSnsToken(activity, "first", results::add);
        WebView webView = awaitWebDialog();
        // The token flow takes one step: the pair comes from the callback, with no server leg.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                TestSdk.redirectOf(shadowOf(webView).getLastLoadedUrl()));
        Map<?, ?> token = (Map<?, ?>) awaitResult().getData();
        assertNotNull(token.get("access_token"));

        qq.getSnsToken(activity, "second", results::add);
        // The second call answers at once from the saved pair, carrying this call's extra_info.
        Map<?, ?> saved = (Map<?, ?>) awaitResult().getData();
        assertEquals(token.get("access_token"), saved.get("access_token"));
        assertEquals(token.get("open_id"), saved.get("open_id"));
        assertEquals("second", saved.get("extra_info"));

        // After clearing, a third call opens a new LoginDialog and gives no result until the web
        // login runs.
        qq.clearSnsToken();
        Dialog before = ShadowDialog.getLatestDialog();
        qq.getSnsToken(activity, "third", results::add);
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof QQPlugin.LoginDialog);
        assertTrue(results.isEmpty());
    }

    @Test
    public void callbackUrlsThatAreNotAnAnswerEndInErrors() {
        qq.pluginHandler = results::add;
        WebViewClient client = qq.new LoginWebViewClient();
        WebView webView = new WebView(activity);
        // A URL that is neither a callback nor an answer returns false, leaving the load to the
        // WebView, and reports nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:18765/other"));
        assertTrue(results.isEmpty());

        // An answer with no payload, or one that is not JSON, ends in ERROR.
        client.shouldOverrideUrlLoading(webView, "skynet://sns/tencent");
        assertEquals(PluginResult.Status.ERROR, results.remove(0).getStatus());
        client.shouldOverrideUrlLoading(webView, "skynet://sns/tencent|not-json");
        assertEquals(PluginResult.Status.ERROR, results.remove(0).getStatus());
    }

    @Test
    public void callbacksWhoseLastParameterIsTheTokenOrTheOpenIdAreRead() {
        qq.pluginHandler = results::add;
        WebView webView = new WebView(activity);
        String callback = "auth://tauth.qq.com/tencentsns/callback?#";
        // Token first, open id last: the client loads a server URL that ends with both parameters.
        qq.new LoginWebViewClient().shouldOverrideUrlLoading(webView, callback + "access_token=T1&openid=O1");
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("access_token=T1&openid=O1"));
        WebViewClient login = qq.new LoginWebViewClient();
        // Open id first, token last is read as well, as the saved pair T2 and O2 shows after the
        // OK answer.
        login.shouldOverrideUrlLoading(webView, callback + "openid=O2&access_token=T2");
        login.shouldOverrideUrlLoading(webView, "skynet://sns/tencent|" + URLEncoder.encode("{\"status\":\"ok\",\"token_key\":\"k\",\"token_secret\":\"s\"}"));
        assertEquals(PluginResult.Status.OK, awaitResult().getStatus());
        qq.getSnsToken(activity, "", results::add);
        Map<?, ?> saved = (Map<?, ?>) awaitResult().getData();
        assertEquals("T2", saved.get("access_token"));
        assertEquals("O2", saved.get("open_id"));

        // The handler is set again before the token client runs, since that client reports through
        // it.
        qq.pluginHandler = results::add;
        // The token client gives the pair directly as its result.
        qq.new TokenWebViewClient().shouldOverrideUrlLoading(webView, callback + "access_token=T3&openid=O3");
        Map<?, ?> token = (Map<?, ?>) awaitResult().getData();
        assertEquals("T3", token.get("access_token"));
        assertEquals("O3", token.get("open_id"));
    }
}
