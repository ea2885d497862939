/*
 * Tests the tencent user plugin's QQ login and QQ sharing, with Tencent.shared recording each
 * share Bundle. login exchanges a QQ session for the server's token pair and keeps the session in
 * two places: the static TencentUserPlugin.session and LocalCache under KEY_TENCENT_CACHE. Later
 * logins reuse that session until its gotTime is far enough back. The share tests build message
 * maps, send them and inspect the recorded Bundle, while compressImage is checked directly on
 * generated bitmaps. Tencent.shared and session are static and so outlive each test instance.
 */
package com.dornero.android.user.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.dornero.android.user.tencent.bean.TencentSession;
import com.s1.json.core.JsonParser;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.util.LocalCache;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class TencentUserPluginTest {

    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private Context context;
    private TencentUserPlugin tencent;
    private Activity activity;

    @Before
    public void startSdk() {
        // start returns the context, which shareRules uses to reach the connectivity shadow.
        context = TestSdk.start();
        tencent = (TencentUserPlugin) PluginManager.getInstance(null).getPlugin("tencent");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is static, so it is emptied here; otherwise an earlier test's shares would
        // shift the indexes read below.
        Tencent.shared.clear();
    }

    private PluginResult awaitResult() {
        TestSdk.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void loginExchangesTheQqSessionForTokensAndKeepsItWhileItLasts() {
        tencent.login(activity, "extra", results::add);
        PluginResult result = awaitResult();
        assertEquals(PluginResult.Status.OK, result.getStatus());
        Map<?, ?> tokens = (Map<?, ?>) result.getData();
        assertNotNull(tokens.get("token_key"));
        assertNotNull(tokens.get("token_secret"));
        // The static session and the cached JSON hold the same openid after login.
        String openId = TencentUserPlugin.session.openid;
        assertEquals(openId, new JsonParser().fromJson(LocalCache.get("KEY_TENCENT_CACHE"), TencentSession.class).openid);

        // A second login while the session is fresh keeps the same openid.
        tencent.login(activity, "extra", results::add);
        assertEquals(PluginResult.Status.OK, awaitResult().getStatus());
        assertEquals(openId, TencentUserPlugin.session.openid);

        // Moves gotTime back by 7776001 and writes the session back to the cache. This leaves the
        // field and the cached copy with the same older time, and the next login then takes a new
        // session with a different openid.
        TencentUserPlugin.session.gotTime -= 7776001L;
        LocalCache.put("KEY_TENCENT_CACHE", TencentUserPlugin.session.toString());
        tencent.login(activity, "extra", results::add);
        assertEquals(PluginResult.Status.OK, awaitResult().getStatus());
        assertNotEquals(openId, TencentUserPlugin.session.openid);
    }

    @Test
    public void failedSignInOrRefusedOpenIdIsAnError() {
        // A QQ sign-in that ends in CANCEL is reported to the caller as ERROR.
        new QQLoginResultHandler(tencent, results::add).onHandlePluginResult(new PluginResult(PluginResult.Status.CANCEL));
        assertEquals(PluginResult.Status.ERROR, awaitResult().getStatus());

        // An empty openid is refused with the message "missing open_id".
        TencentSession noOpenId = new TencentSession();
        noOpenId.openid = "";
        tencent.loginByTencent(noOpenId, results::add);
        PluginResult refused = awaitResult();
        assertEquals(PluginResult.Status.ERROR, refused.getStatus());
        assertEquals("missing open_id", refused.getMessage());
    }

    /**
     * Builds the fields shared by both kinds of share used here. Type 5 also needs an image, as
     * shareRules shows, and its Bundle carries no title.
     */
    private static HashMap<String, Object> message(int type) {
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("msg_type", type);
        message.put("title", "Play with me");
        message.put("summary", "A new record");
        message.put("targetUrl", "http://127.0.0.1:18765/game");
        message.put("appName", "ttppt");
        return message;
    }

    @Test
    public void shareSendsTheImageUrlOrAWrittenImageFile() {
        HashMap<String, Object> withUrl = message(1);
        withUrl.put("imgUrl", "http://127.0.0.1:18765/icon.png");
        // The URL form passes imgUrl through as imageUrl, and req_type matches msg_type 1.
        tencent.sendQQShareMessage(activity, withUrl);
        TestSdk.await(() -> Tencent.shared.size() == 1);
        Bundle sent = Tencent.shared.get(0);
        assertEquals("http://127.0.0.1:18765/icon.png", sent.getString("imageUrl"));
        assertEquals("Play with me", sent.getString("title"));
        assertEquals(1, sent.getInt("req_type"));

        // Ensures ServerConfig.DATA_DIR exists before a share whose image bytes go to the file at
        // tempImagePath.
        new File(ServerConfig.DATA_DIR).mkdirs();
        HashMap<String, Object> withBytes = message(5);
        withBytes.put("image", new byte[] {1, 2, 3});
        tencent.sendQQShareMessage(activity, withBytes);
        TestSdk.await(() -> Tencent.shared.size() == 2);
        sent = Tencent.shared.get(1);
        assertEquals(TencentUserPlugin.tempImagePath, sent.getString("imageLocalUrl"));
        assertFalse(sent.containsKey("title"));
        // The image file is removed after the share, so the test waits for it to disappear.
        TestSdk.await(() -> !new File(TencentUserPlugin.tempImagePath).exists());
    }

    @Test
    public void shareRules() throws Exception {
        try {
            // Type 5 with neither imgUrl nor image throws a RuntimeException from
            // sendQQShareMessage itself.
            tencent.sendQQShareMessage(activity, message(5));
            throw new AssertionError("shared an image message without an image");
        } catch (RuntimeException e) {
            assertEquals("you need at least set msgImgUrl or msgImage", e.getMessage());
        }

        // With no active network, the share only shows the no-network toast. The sleep gives a
        // late share time to show up before the test asserts that none did.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tencent.sendQQShareMessage(activity, message(1));
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络不给力呀！请检查网络后重试！", ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertTrue(Tencent.shared.isEmpty());
    }

    @Test
    public void compressImageScalesByTheLongSide() {
        Bitmap wide = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The 1920x1080 PNG comes back as 480x270, a quarter of each side, so the aspect ratio is
        // kept.
        byte[] compressed = tencent.compressImage(out.toByteArray());
        Bitmap result = BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
        assertEquals(480, result.getWidth());
        assertEquals(270, result.getHeight());

        Bitmap square = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        out.reset();
        square.compress(Bitmap.CompressFormat.PNG, 100, out);
        compressed = tencent.compressImage(out.toByteArray());
        // A 600x600 square keeps its width of 600, so this size is not scaled down.
        assertEquals(600, BitmapFactory.decodeByteArray(compressed, 0, compressed.length).getWidth());
    }
}
