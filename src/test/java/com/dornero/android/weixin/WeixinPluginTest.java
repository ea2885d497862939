/*
 * Tests the weixin plugin's sharing to a chat or the timeline against WXAPIFactory, whose static
 * fields set whether the app is installed and which API level it reports, and collect each sent
 * request. The callback form of sendWeixinMessage sends a text template taken from the server,
 * kept in the dgc_sms_template preferences, or read from an asset when the server fails. The map
 * form builds text, image or web-page messages from named fields. Tests change the server's fields
 * and restoreServer puts them back. Other tests cover the length limits, timeline support, the
 * daily reward broadcast and WeixinSigner's signatures.
 */
package com.dornero.android.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.leisure.interfaces.WeixinAbstract;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sdkstub.SdkServer;
import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class WeixinPluginTest {

    private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
    private Application application;
    private WeixinAbstract weixin;
    private SdkServer server;

    @Before
    public void startSdk() {
        // Takes the server handle so this test can change the template and time it serves.
        server = TestSdk.server();
        WXAPIFactory.installed = true;
        WXAPIFactory.supportApi = 0x21020001;
        WXAPIFactory.sent.clear();
        application = (Application) TestSdk.start();
        weixin = (WeixinAbstract) PluginManager.getInstance(null).getPlugin("weixin");
    }

    @After
    public void restoreServer() {
        // Restores the values that other tests expect; this template text is the one the first
        // test asserts.
        server.weixinTemplate = "Share ttppt with your friends!";
        server.serverTime = 0;
    }

    /**
     * Works only for text messages; any other media object throws ClassCastException.
     */
    private static String textOf(SendMessageToWX.Req req) {
        return ((WXTextObject) req.message.mediaObject).text;
    }

    @Test
    public void templateFromTheServerIsSentToAChatAndKeptTwoDays() {
        weixin.sendWeixinMessage(results::add);
        // The result is read without waiting, so the callback has already run by the time
        // sendWeixinMessage returns.
        assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
        SendMessageToWX.Req req = WXAPIFactory.sent.get(0);
        assertEquals("Share ttppt with your friends!", textOf(req));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // A changed server template goes unused while the stored one is fresh.
        server.weixinTemplate = "A newer text";
        weixin.sendWeixinMessage(results::add);
        assertEquals("Share ttppt with your friends!", textOf(WXAPIFactory.sent.get(1)));

        // Backdating the stored time by 48 hours (48 * 3600 * 1000 = 172,800,000 ms) makes the
        // stored template stale, so the next send fetches the newer text.
        application.getSharedPreferences("dgc_sms_template", Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis() - 48 * 3600 * 1000L).commit();
        weixin.sendWeixinMessage(results::add);
        assertEquals("A newer text", textOf(WXAPIFactory.sent.get(2)));
    }

    @Test
    public void serverErrorFallsBackToTheTemplateAsset() {
        // With no template, the server request fails and the text comes from the bundled asset.
        server.weixinTemplate = null;
        weixin.sendWeixinMessage(results::add);
        assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
        assertEquals("Come and play ttppt with me!", textOf(WXAPIFactory.sent.get(0)));
    }

    @Test
    public void noNetworkOrNoAppIsToldAndAnError() {
        // Without the app installed, the send fails at once with ERROR, and the toast is awaited
        // afterwards.
        WXAPIFactory.installed = false;
        weixin.sendWeixinMessage(results::add);
        assertEquals(PluginResult.Status.ERROR, results.remove(0).getStatus());
        TestSdk.await(() -> "请安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the active network gives the no-network toast, and in neither case is a request
        // sent.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        weixin.sendWeixinMessage(results::add);
        assertEquals(PluginResult.Status.ERROR, results.remove(0).getStatus());
        TestSdk.await(() -> "网络不给力呀！请检查网络后重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WXAPIFactory.sent.isEmpty());
    }

    /**
     * share_type picks the scene, and title and desc fill the message's title and description.
     */
    private static HashMap<String, Object> message(int type, int scene) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("msg_type", type);
        data.put("share_type", scene);
        data.put("title", "ttppt");
        data.put("desc", "My new record");
        return data;
    }

    /** A noisy picture, so that its JPEG is far over 32 KB. */
    private static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        // The fixed seed makes the picture, and so its JPEG size, the same on every run.
        Random random = new Random(1);
        for (int y = 0; y < 900; y++) {
            for (int x = 0; x < 1200; x++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void messagesOfEachKindGoToAChatOrTheTimeline() {
        // A text message with SCENE_TIMELINE sends its text field to the timeline scene.
        HashMap<String, Object> text = message(WeixinPlugin.WeixinMessage.TYPE_TEXT, WeixinPlugin.WeixinMessage.SCENE_TIMELINE);
        text.put("text", "Hello");
        weixin.sendWeixinMessage(text);
        assertEquals("Hello", textOf(WXAPIFactory.sent.get(0)));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.sent.get(0).scene);

        byte[] image = picture();
        HashMap<String, Object> picture = message(WeixinPlugin.WeixinMessage.TYPE_IMAGE, WeixinPlugin.WeixinMessage.SCENE_SESSION);
        picture.put("imageBYTE", image);
        weixin.sendWeixinMessage(picture);
        SendMessageToWX.Req sentImage = WXAPIFactory.sent.get(1);
        // assertEquals on arrays compares identity, so the very array given is sent as the image.
        // The thumbnail is made separately, non-empty and at most 32 KB.
        assertEquals(image, ((WXImageObject) sentImage.message.mediaObject).imageData);
        assertTrue(image.length > 32 * 1024);
        assertTrue(sentImage.message.thumbData.length > 0 && sentImage.message.thumbData.length <= 32 * 1024);

        // The same picture sent to the timeline carries no thumbnail.
        picture.put("share_type", WeixinPlugin.WeixinMessage.SCENE_TIMELINE);
        weixin.sendWeixinMessage(picture);
        assertNull(WXAPIFactory.sent.get(2).message.thumbData);

        // Type 3, given as a bare number, builds a web page whose address is web_url and whose
        // title is the map's title.
        HashMap<String, Object> page = message(3, WeixinPlugin.WeixinMessage.SCENE_SESSION);
        page.put("web_url", "http://127.0.0.1:18765/game");
        weixin.sendWeixinMessage(page);
        assertEquals("http://127.0.0.1:18765/game", ((WXWebpageObject) WXAPIFactory.sent.get(3).message.mediaObject).webpageUrl);
        assertEquals("ttppt", WXAPIFactory.sent.get(3).message.title);
    }

    @Test
    public void overlongTextsAreRefusedAndAnOldAppGetsNoTimeline() {
        HashMap<String, Object> data = message(WeixinPlugin.WeixinMessage.TYPE_TEXT, WeixinPlugin.WeixinMessage.SCENE_SESSION);
        // Builds 513 characters of "x", one over the limit of 512; for ASCII that is also 513
        // bytes.
        data.put("title", new String(new char[513]).replace('\0', 'x'));
        try {
            weixin.sendWeixinMessage(data);
            throw new AssertionError("sent an overlong title");
        } catch (RuntimeException e) {
            assertEquals("msgTitle length can not bigger than 512bytes", e.getMessage());
        }
        data.put("title", "ttppt");
        // The title is reset first, so only the description, at 1025 characters, breaks its limit
        // of 1024.
        data.put("desc", new String(new char[1025]).replace('\0', 'x'));
        try {
            weixin.sendWeixinMessage(data);
            throw new AssertionError("sent an overlong description");
        } catch (RuntimeException e) {
            assertEquals("msgDescription length can not bigger than 1024bytes", e.getMessage());
        }

        // One below the supporting level, the timeline check turns false and a timeline send only
        // shows a toast.
        WXAPIFactory.supportApi = 0x21020000;
        assertFalse(weixin.isWeixinTimelineSupported());
        HashMap<String, Object> timeline = message(WeixinPlugin.WeixinMessage.TYPE_TEXT, WeixinPlugin.WeixinMessage.SCENE_TIMELINE);
        timeline.put("text", "Hello");
        weixin.sendWeixinMessage(timeline);
        TestSdk.await(() -> "微信版本太低，不支持分享到朋友圈".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WXAPIFactory.sent.isEmpty());
        // Restoring the level makes the check true again, so the check is read on each call.
        WXAPIFactory.supportApi = 0x21020001;
        assertTrue(weixin.isWeixinTimelineSupported());
    }

    @Test
    public void firstShareOfTheServersDayBroadcastsItsSignedReward() {
        // Sets a server time on a day with no share recorded yet, making this send that day's
        // first share.
        server.serverTime = 4102444800000L;
        weixin.sendWeixinMessage(results::add);
        TestSdk.await(() -> !shadowOf(application).getBroadcastIntents().isEmpty());
        Intent broadcast = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("com.weltatro.ttppt.REWARDS.ACTION", broadcast.getAction());
        Bundle extras = broadcast.getExtras();
        assertEquals(1, extras.getInt("data"));
        // Rebuilds the expected signature from data, type, the broadcast's own time and the app
        // key. Any other field or key in the plugin's signing would make the two signs differ.
        Bundle signed = new Bundle();
        signed.putInt("data", 1);
        signed.putInt("type", 1);
        signed.putLong("time", extras.getLong("time"));
        signed.putString("key", "ttppt-app-key");
        assertEquals(WeixinSigner.signBundle(signed), extras.getString("sign"));

        // A second share on the same server day yields a second result but no second broadcast.
        // awaitIdle lets any pending broadcast run before the count.
        weixin.sendWeixinMessage(results::add);
        TestSdk.await(() -> results.size() == 2);
        TestSdk.awaitIdle();
        assertEquals(1, shadowOf(application).getBroadcastIntents().size());
    }

    @Test
    public void pairsWithoutAValueAreLeftOutOfTheSign() {
        // A null value and the text "null" both count as no value, so a Bundle or map holding only
        // such pairs signs the same as an empty one.
        Bundle noValues = new Bundle();
        noValues.putString("key", null);
        noValues.putString("sign", "null");
        assertEquals(WeixinSigner.signBundle(new Bundle()), WeixinSigner.signBundle(noValues));
        HashMap<String, Object> none = new HashMap<String, Object>();
        none.put("gid", null);
        none.put("cid", "null");
        assertEquals(WeixinSigner.signMap(new HashMap<String, Object>()), WeixinSigner.signMap(none));
    }
}
