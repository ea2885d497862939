import com.s1.lib.config.ServerConfig;
import com.s1.lib.plugin.PluginDescriptor;
import com.s1.lib.plugin.PluginManager;
import com.weltatro.ttppt.BnBAndroid;
import com.weltatro.ttppt.JniBnBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkstub.SdkServer;

/**
 * Starts the game under Robolectric, doing the host's part and no more: the SDK server's
 * stand-in is brought up, BnBAndroid is built and resumed, and what started is printed.
 * Run: mvn test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        SdkServer.start();
        BnBAndroid game = Robolectric.buildActivity(BnBAndroid.class).setup().get();

        System.out.println("started and resumed " + game.getClass().getName());
        System.out.println("SDK platform " + ServerConfig.platform + ", server " + ServerConfig.serviceUrl);
        for (PluginDescriptor plugin : PluginManager.getInstance(game).getDescriptors()) {
            System.out.println("plug-in " + plugin.getPluginInstance().getClass().getName());
        }
        System.out.println("device id " + JniBnBHelper.getDeviceId());
        System.out.println("native game: " + JniBnBHelper.GetString1() + ", " + JniBnBHelper.GetString2());
    }
}
