/*
 * Brings the SDK up afresh for each test and gives the tests shared helpers. reset first waits
 * until the SDK's thread pool has no running task, then nulls the listed singletons and clears the
 * payment and plug-in flags by reflection. start then calls server() and creates the config and
 * plug-ins with the application context. Other helpers add plug-ins and accounts through the same
 * reflection and requests. Waits go through await, which polls a condition while running the main
 * looper's tasks, so work the SDK posts to the main thread can finish.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginDescriptor;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import cn.egame.terminal.smspay.EgamePay;
import cn.game189.sms.SMS;

import sdkstub.SdkServer;

/**
 * Starts the SDK as the game does, afresh for each test: Robolectric keeps static fields from one
 * test to the next, so the SDK's singletons are cleared first.
 */
@SuppressWarnings("unchecked")
public final class TestSdk {

    /**
     * Class-name and static-field pairs that reset sets to null; a misspelled class or field makes
     * setStatic throw a RuntimeException at the next reset.
     */
    private static final String[][] SINGLETONS = {
        {"com.s1.lib.internal.ConfigManager", "instance"},
        {"com.s1.lib.internal.SessionStore", "instance"},
        {"com.s1.lib.plugin.PluginManager", "instance"},
        {"com.dornero.android.game.GamePlugin", "instance"},
        {"com.dornero.android.payment.frame.PaymentPlugin", "instance"},
        {"com.dornero.android.payment.frame.MethodsSyncer", "cachedList"},
        {"com.weltatro.ttppt.iap.DSInPurchase", "mActivity"},
        {"com.dornero.android.user.tencent.TencentUserPlugin", "instance"},
        {"com.dornero.android.weixin.WeixinTemplateConfig", "instance"},
        {"com.weltatro.ttppt.UmengStatistics", "ctxMainContext"},
    };

    public static SdkServer server() {
        return SdkServer.start();
    }

    public static Context start() {
        // reset waits out and clears the last start before server() is called and before
        // ConfigManager, ServerConfig.reload and PluginManager get the application context, the
        // one PluginManagerTest finds in the plug-ins.
        reset();
        server();
        Context context = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(context);
        ServerConfig.reload(context);
        PluginManager.getInstance(context);
        return context;
    }

    /**
     * Adds a plug-in under a name, as if the plug-in list named it.
     */
    public static void register(String name, Plugin plugin) {
        try {
            // The descriptor's two-string constructor is not public, so it is called by reflection
            // with the name and the plugin's class name; its instance field is then set so that
            // the descriptor holds this plugin object.
            Constructor<PluginDescriptor> create = PluginDescriptor.class.getDeclaredConstructor(String.class, String.class);
            create.setAccessible(true);
            PluginDescriptor descriptor = create.newInstance(name, plugin.getClass().getName());
            Field instance = PluginDescriptor.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(descriptor, plugin);
            Field descriptors = PluginManager.class.getDeclaredField("descriptors");
            descriptors.setAccessible(true);
            ((Map<String, PluginDescriptor>) descriptors.get(PluginManager.getInstance(null))).put(name, descriptor);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers a new account with the server and gives its name and token pair.
     */
    public static String[] newAccount(String password) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // nanoTime keeps the names apart, so each call registers a new account.
        params.put("login_name", "player" + System.nanoTime());
        params.put("login_password", password);
        // The six-argument form answers an error with a ServerError, as RequestTest shows, so a
        // failed registration ends here in a ClassCastException.
        Map<?, ?> tokens = (Map<?, ?>) RequestManager.requestSync("POST", "account/register", params, 0, HashMap.class, 10000);
        return new String[] {(String) params.get("login_name"), (String) tokens.get("token_key"), (String) tokens.get("token_secret")};
    }

    /**
     * Signs a new account in as a returning player: Ledou keeps it on the device, and the user
     * plug-in's background login starts the session from it.
     */
    public static void signIn() {
        String[] account = newAccount("secret");
        // commit writes synchronously, so the account is stored before the background login below
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("ledou_account", Context.MODE_PRIVATE).edit()
                .putString("username", account[0]).putString("access_token", account[1])
                .putString("token_secret", account[2]).commit();
        // A copy-on-write list, so the callback, which may come from another thread, and the await
        // below can share it.
        List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
        UserInterface user = (UserInterface) PluginManager.getInstance(null).getPlugin("user");
        user.login(null, "", UserInterface.LoginType.BACKGROUND_LOGIN, results::add);
        await(() -> !results.isEmpty());
        assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
    }

    /**
     * Where the server's answer to this URL sends the client: what a WebView would load next.
     */
    public static String redirectOf(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the Location read is the first answer's; it is null
            // when that answer has none.
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            return location;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first WebView in the dialog.
     */
    public static WebView webViewOf(Dialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth first in child order, so the first WebView met is returned; null when the
     * tree holds none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the SDK's background work to end.
     */
    public static void awaitIdle() {
        // getActiveCount approximates the tasks running at that moment; tasks that are queued but
        // not yet begun are not counted.
        await(() -> ((ThreadPoolExecutor) ThreadPool.getExecutor()).getActiveCount() == 0);
    }

    /**
     * Clears the SDK once the background work of its last start has ended.
     */
    public static void reset() {
        // Waiting first keeps work from the last start from writing into the singletons after they
        // are cleared.
        awaitIdle();
        for (String[] singleton : SINGLETONS) {
            setStatic(singleton[0], singleton[1], null);
        }
        setStatic("com.dornero.android.user.tencent.TencentUserPlugin", "initialized", false);
        setStatic("com.dornero.android.weixin.WeixinPlugin", "registered", false);
        EgamePay.paid = false;
        SMS.paid = false;
    }

    /**
     * Puts a ready SIM of the carrier (e.g. "46003", China Telecom) in the device.
     */
    public static void insertSim(String operator) {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimOperator(operator);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            // A null target is what a static field takes; any reflective failure, such as a
            // missing class or a final field, is rethrown unchecked.
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits up to ten seconds for the condition, running the main thread's tasks meanwhile.
     */
    public static void await(BooleanSupplier condition) {
        // Ten seconds of wall time. Each round advances the main looper's clock by 10 ms and runs
        // the tasks due, then sleeps 20 ms, so at most about 500 rounds fit and the looper's clock
        // moves about half as fast as the wall clock.
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested first, so one that is already true returns without running the
        // looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
