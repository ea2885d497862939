package com.s1.lib.plugin;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Test
    public void lookupOfANameThatNoPluginHasGivesNull() {
        TestSdk.start();
        assertNull(PluginManager.getInstance(null).getPlugin("no_such_plugin"));
        assertNull(PluginManager.getInstance(null).getDescriptor("no_such_plugin"));
    }
}
