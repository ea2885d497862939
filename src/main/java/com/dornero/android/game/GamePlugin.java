/*
 * Provides the game-services plugin as a lazily created singleton. onInitialize must run first,
 * because it sets up the config and the string resources that other methods read. Several methods
 * branch on the lowercased "pay" config value to choose channel-specific behaviour. Saving and
 * loading game data run off the calling thread as UploadTask and DownloadTask, which call back
 * into downloadFile and getUrlFromJson and report through the given PluginResultHandler.
 */
package com.dornero.android.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ResourceLoader;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.PaymentInterface;
import com.s1.lib.plugin.leisure.interfaces.GameAbstract;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;
import com.dornero.android.impl.ui.SkynetAboutActivity;
import com.dornero.android.impl.ui.SkynetFeedbackActivity;
import com.dornero.android.impl.ui.SkynetGuideActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏功能插件
 */
public class GamePlugin extends GameAbstract {
    private static final String TAG = "GamePlugin";
    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static GamePlugin instance;
    /**
     * Null until onInitialize assigns it.
     */
    ConfigManager sdkConfig;
    /**
     * Null until onInitialize, so calling getString earlier throws a NullPointerException.
     */
    private ResourceLoader resources;

    private GamePlugin() {
        sdkConfig = null;
    }

    public static GamePlugin getInstance() {
        if (instance == null) {
            instance = new GamePlugin();
        }
        return instance;
    }

    @Override
    protected void onInitialize(Context applicationContext) {
        sdkConfig = ConfigManager.getInstance(applicationContext);

        resources = new ResourceLoader(applicationContext);
        // Registers values.xml under "skynet/game" as a string source, then load() reads it.
        // showExit looks up exit_confirm, confirm and cancel through this loader.
        resources.addSource("skynet/game", "string",
                new String[]{"values.xml"});
        resources.load();

    }

    public String getString(String key) {
        return resources.getString(key);
    }

    @Override
    public void showExit(Activity activity, PluginResultHandler cb) {
        // The "pay" value must be non-null here, since toLowerCase is called on it.
        String internal_channel = ConfigManager.getInstance().getString("pay")
                .toLowerCase();
        if (internal_channel.equals("cm")) {
            // For channel "cm" the exit prompt is handed to the "pay_cm" plugin through invoke,
            // with the activity and cb, so that plugin delivers the result.
            PaymentInterface cmiapPlugin = (PaymentInterface) PluginManager
                    .getInstance(null).getPlugin("pay_cm");
            cmiapPlugin.invoke("showExit", new Class[]{Activity.class,
                    PluginResultHandler.class}, new Object[]{activity, cb});
        } else {
            // setCancelable(false) blocks back-key dismissal, so the result comes from one of the
            // two buttons: OK from the positive one, CANCEL from the negative one.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getString("exit_confirm"));
            builder.setCancelable(false);
            builder.setPositiveButton(getString("confirm"),
                    new PositiveClickListener(this, cb));
            builder.setNegativeButton(getString("cancel"),
                    new NegativeClickListener(this, cb));
            builder.show();
        }
    }

    @Override
    public void showAboutPage() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        Intent intent = new Intent(getApplicationContext(), SkynetAboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    @Override
    public void showGuidePage() {
        Intent intent = new Intent(getApplicationContext(), SkynetGuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    @Override
    public void showFeedbackPage() {
        Intent intent = new Intent(getApplicationContext(), SkynetFeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    @Override
    public boolean isMoreGameEnabled() {
        String internal_channel = ConfigManager.getInstance().getString("pay")
                .toLowerCase();
        // Only "cm" and "ct" enable the more-games page; any other value returns false.
        if (internal_channel.equals("cm")
                || internal_channel.equals("ct")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showMoreGames() {
        if (!isMoreGameEnabled()) {
            Log.e(TAG, "isMoreGameEnabled = false");
        } else {
            String internal_channel = ConfigManager.getInstance().getString("pay")
                    .toLowerCase();

            String url = null;
            if (internal_channel.equals("cm")) {
                url = "http://g.10086.cn/a/?utm=pl3";
            } else if (internal_channel.equals("ct")) {
                url = "http://wapgame.189.cn/";
            } else if (internal_channel.equals("cu")) {
                return;
            }

            // The chosen page is opened by whatever app handles ACTION_VIEW for that URI, again as
            // a new task from the application context.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.getApplicationContext().startActivity(intent);
        }
    }

    @Override
    public boolean isSoundEnabled() {

        String internal_channel = ConfigManager.getInstance().getString("pay")
                .toLowerCase();
        // For "cm" the music setting is read by reflection from a class looked up by name. Any
        // exception, such as the class being absent, or a null return leaves the default true.
        if (internal_channel.equals("cm")) {
            Boolean isMusicEnabled = true;
            try {
                Class<?> gameInterface = Class.forName("cn.cmgame.billing.api.GameInterface");
                Method method = gameInterface.getDeclaredMethod("isMusicEnabled");
                Object result = method.invoke(null);
                if (result != null) {
                    isMusicEnabled = (Boolean) result;
                }
            } catch (Exception e) {
                if (ServerConfig.verbose) e.printStackTrace();
            }
            return isMusicEnabled;
        } else {
            return true;
        }
    }

    @Override
    public boolean isOperaterVersion() {
        String internal_channel = ConfigManager.getInstance().getString("pay")
                .toLowerCase();
        // Any of the three channel values counts as an operator version.
        if (internal_channel.equals("cm")
                || internal_channel.equals("ct")
                || internal_channel.equals("cu")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void postFeedback(String contact, final String content,
                             final PluginResultHandler callback) {

        // Empty or null content is rejected locally with an ERROR, and no request is sent; contact
        // is not checked.
        if (TextUtils.isEmpty(content)) {

            if (callback != null) {
                callback.onHandlePluginResult(new PluginResult(
                        PluginResult.Status.ERROR, "empty feedback content"));
            }

            return;
        }

        UserInterface userPlugin = (UserInterface) PluginManager.getInstance(null)
                .getPlugin("user");
        // A null or empty id from the "user" plugin is sent as "", so these parameters never carry
        // null.
        String pid = (String) userPlugin.getExtendValue("PID");
        if (TextUtils.isEmpty(pid)) pid = "";
        String gid = (String) userPlugin.getExtendValue("GID");
        if (TextUtils.isEmpty(gid)) gid = "";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "0");
        params.put("desc", content);
        params.put("email", contact);
        params.put("player_id", pid);
        params.put("game_id", gid);
        params.put("sdk_version", ConfigManager.getInstance().getSdkVersion());

        // Sent asynchronously; FeedbackCallback later turns the response into OK or ERROR.
        RequestManager.request("POST", "feedback/create", params,
                4353, null, new FeedbackCallback(this, callback));
    }

    @Override
    public void saveGameData(String keyName, byte[] content, PluginResultHandler callback) {

        // A null or empty key, or null or zero-length content, gets an ERROR before any network
        // work.
        if (TextUtils.isEmpty(keyName) || content == null || content.length == 0) {

            Log.w(TAG, "has empty params");

            if (callback != null) {
                callback.onHandlePluginResult(new PluginResult(
                        PluginResult.Status.ERROR, "empty params"));
            }

            return;
        }

        PluginManager pm = PluginManager.getInstance(null);
        UserInterface userPlugin = (UserInterface) pm.getPlugin("user");

        // When the user is not authorized, this returns without invoking the callback, so the
        // caller gets no result at all.
        if (!userPlugin.isAuthorized()) {
            return;
        }

        // Returns at once; UploadTask runs on the shared executor and its result arrives later
        // through UploadCallback.
        ThreadPool.getExecutor().execute(new UploadTask(this, keyName, content, callback));
    }

    // 下载文件并返回其内容
    final byte[] downloadFile(String url) {

        URL u;
        URLConnection c;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        byte[] content = null;

        // Any failure is caught and leaves content null, which is how callers detect a failed
        // download. This includes a bad URL, the 10-second connect or read timeout, or an I/O
        // error. Bytes read before a failure are discarded.
        try {

            u = new URL(url);
            c = u.openConnection();

            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.connect();
            in = new BufferedInputStream(c.getInputStream());

            out = new ByteArrayOutputStream();

            // Each read returns up to 1024 bytes, and the loop stops when read returns -1 at end
            // of stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

            content = out.toByteArray();

        } catch (Exception e) {
            if (ServerConfig.verbose) e.printStackTrace();
        } finally {
            // Errors while closing are ignored, so they cannot discard content that was already
            // read.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }


        return content;
    }

    /**
     * Expects a body shaped like {"result":{"url":...}}. Bad JSON, a missing key or a non-object
     * "result" throws JSONException or ClassCastException, and DownloadTask catches both.
     */
    final String getUrlFromJson(String content) throws JSONException {
        JSONObject object = new JSONObject(content);
        object = (JSONObject) object.get("result");
        return object.getString("url");
    }

    @Override
    public void downloadGameData(String keyName, PluginResultHandler callback) {

        // A null or empty key gets an ERROR "empty key"; otherwise the DownloadTask reports later
        // from the executor.
        if (TextUtils.isEmpty(keyName)) {

            if (callback != null) {
                callback.onHandlePluginResult(new PluginResult(
                        PluginResult.Status.ERROR, "empty key"));
            }

            return;
        }

        ThreadPool.getExecutor().execute(new DownloadTask(this, keyName, callback));

    }
}
