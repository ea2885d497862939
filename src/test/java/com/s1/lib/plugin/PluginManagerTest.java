/*
 * Checks that PluginManager, once created with a context, is the same instance later asked for
 * with null. It also checks that a named plug-in is the object its descriptor holds, carries the
 * application context and matches the game plug-in's own singleton, while an unlisted name gives
 * null from both lookups.
 */
package com.s1.lib.plugin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dornero.android.game.GamePlugin;
import com.dornero.android.user.UserPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Test
    public void listedPluginsAreLoadedOnceAndInitialized() {
        Context context = TestSdk.start();
        PluginManager plugins = PluginManager.getInstance(context);
        assertSame(plugins, PluginManager.getInstance(null));
        Plugin user = (Plugin) plugins.getPlugin("user");
        assertTrue(user instanceof UserPlugin);
        assertSame(user, plugins.getDescriptor("user").getPluginInstance());
        assertSame(context, user.getApplicationContext());
        assertSame(GamePlugin.getInstance(), plugins.getPlugin("game"));
        assertNull(plugins.getPlugin("no_such_plugin"));
        assertNull(plugins.getDescriptor("no_such_plugin"));
    }
}
