/*
 * Runs sign-in for the game. login either answers at once from the stored session, replays the
 * token pair Ledou saved, or asks the provider named by the login type. A provider's OK goes
 * through SessionResultHandler to startSession, which stores the pair, asks the server for
 * players/me, saves the player id, tells the OnLoginListener plug-ins and then passes the result
 * on. isAuthorized and getExtendValue read what that session holds.
 */
package com.dornero.android.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dornero.android.user.ledou.LedouPlugin;
import com.dornero.android.user.ledou.UserHelper;
import com.s1.lib.internal.BaseBean;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ResourceLoader;
import com.s1.lib.internal.ServerError;
import com.s1.lib.internal.SessionStore;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginDescriptor;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.leisure.interfaces.LoginAbstract;
import com.s1.lib.plugin.leisure.interfaces.OnLoginListener;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The "user" plug-in: owns the session and hands sign-in to the providers (Ledou by default). After
 * a provider signs in, the session holds its token pair and the player's id, and every
 * OnLoginListener plug-in is told.
 */
public class UserPlugin extends Plugin implements UserInterface {

    /**
     * Loaded from skynet/user in onInitialize; getString and getDrawable use it, so they need
     * initialization first.
     */
    private ResourceLoader resources;

    /**
     * The shape of the players/me reply; only player_id is read.
     */
    static final class Player extends BaseBean {
        String player_id;
    }

    @Override
    protected void onInitialize(Context applicationContext) {
        resources = new ResourceLoader(applicationContext);
        resources.load("skynet/user");
    }

    @Override
    public void login(Activity activity, String extraInfo, LoginType type, PluginResultHandler handler) {
        SessionStore session = SessionStore.getInstance();
        // With both session tokens present, a background login answers OK at once, with no request
        // and no provider. The map uses the keys a provider returns.
        if (type == LoginType.BACKGROUND_LOGIN && isAuthorized()) {
            handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK,
                    tokens(session.getString("access_token"), session.getString("token_secret"))));
            return;
        }
        PluginManager plugins = PluginManager.getInstance(null);
        SessionResultHandler sessionHandler = new SessionResultHandler(this, handler);
        if (type == LoginType.BACKGROUND_LOGIN) {
            // Without a session, the account that Ledou keeps signs in without its dialog.
            UserHelper saved = ((LedouPlugin) plugins.getPlugin("ledou")).getUserHelper();
            // A saved pair is replayed only when both parts are present, and it goes through the
            // same session handler, so players/me is still requested. Otherwise a background login
            // falls through to the provider like any other type.
            if (saved.getAccessToken() != null && saved.getTokenSecret() != null) {
                sessionHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK,
                        tokens(saved.getAccessToken(), saved.getTokenSecret())));
                return;
            }
        }
        ((LoginAbstract) plugins.getPlugin(type.provider)).login(activity, extraInfo, sessionHandler);
    }

    /**
     * Builds the map under the keys startSession reads.
     */
    private static Map<String, Object> tokens(String key, String secret) {
        Map<String, Object> tokens = new HashMap<String, Object>();
        tokens.put("token_key", key);
        tokens.put("token_secret", secret);
        return tokens;
    }

    /**
     * Runs on a worker thread: the provider's token pair becomes the session, the server names the
     * player, and the listeners and the caller are told.
     */
    final void startSession(Map<?, ?> tokens, PluginResult result, PluginResultHandler handler) {
        SessionStore session = SessionStore.getInstance();
        session.put("access_token", tokens.get("token_key"));
        session.put("token_secret", tokens.get("token_secret"));
        Object player = RequestManager.requestSync("GET", "players/me", null, 0, Player.class, 30000L);
        // On a ServerError, both tokens are set back to null and ERROR carries the error's text.
        // commit is never reached and no listener is told.
        if (player instanceof ServerError) {
            session.put("access_token", null);
            session.put("token_secret", null);
            handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, player.toString()));
            return;
        }
        session.put("PID", ((Player) player).player_id);
        // Committed only once PID is in, so both tokens and the player id are saved together.
        session.commit();
        for (PluginDescriptor descriptor : PluginManager.getInstance(null).getDescriptors()) {
            if (descriptor.getPluginInstance() instanceof OnLoginListener) {
                ((OnLoginListener) descriptor.getPluginInstance()).onUserLoggedIn(this);
            }
        }
        // The caller gets the provider's own OK result, not the players/me reply.
        handler.onHandlePluginResult(result);
    }

    @Override
    public boolean isAuthorized() {
        // Signed in means both tokens are present; PID is not checked.
        SessionStore session = SessionStore.getInstance();
        return session.getString("access_token") != null && session.getString("token_secret") != null;
    }

    @Override
    public Object getExtendValue(String key) {
        // PID comes from the session and GID from the game_id setting; any other key gives null.
        if ("PID".equals(key)) {
            return SessionStore.getInstance().getString("PID");
        } else if ("GID".equals(key)) {
            return ConfigManager.getInstance().getString("game_id");
        }
        return null;
    }

    @Override
    public String getString(String name) {
        return resources.getString(name);
    }

    @Override
    public Drawable getDrawable(String name) {
        return resources.getDrawable(name);
    }
}
