/*
 * Tests how ServerConfig derives its platform and URLs from settings. reloadWith writes pf and
 * server_url through ConfigManager and then calls ServerConfig.reload, whose results are read from
 * ServerConfig's static fields. A config.data file in the app's files folder overrides pf; the one
 * in DATA_DIR does not, and an unreadable file is ignored. checkBackupDir is tested with a back_d
 * folder of numbered files, and the static dirChecked flag is reset between calls.
 */
package com.s1.lib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.s1.lib.internal.ConfigManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    /**
     * Lets the start's requests end at the stand-in first: the URLs below lead off this machine.
     */
    private void reloadWith(Context context, String pf, String serverUrl) {
        TestSdk.awaitIdle();
        ConfigManager.getInstance(context).put("pf", pf);
        ConfigManager.getInstance(context).put("server_url", serverUrl);
        // Both settings are put before reload runs, so it sees them together.
        ServerConfig.reload(context);
    }

    @Test
    public void platformComesFromThePfSetting() {
        Context context = TestSdk.start();
        // An empty server_url keeps each platform's own service URL, and pf 3, 4 and 1 each give a
        // different one.
        reloadWith(context, "3", "");
        assertEquals(3, ServerConfig.platform);
        assertEquals("http://test.service.devhost.example:81/", ServerConfig.serviceUrl);
        reloadWith(context, "4", "");
        assertEquals(4, ServerConfig.platform);
        assertEquals("http://test.service.sdkhost.example/", ServerConfig.serviceUrl);
        reloadWith(context, "1", "");
        assertEquals(1, ServerConfig.platform);
        assertEquals("https://in1.service.sdkhost.example:443/", ServerConfig.serviceUrl);
        // A pf that is not a number falls back to PF_DEFAULT.
        reloadWith(context, "x", "");
        assertEquals(ServerConfig.PF_DEFAULT, ServerConfig.platform);
    }

    @Test
    public void serverUrlSettingPointsEveryUrlAtOneServer() {
        Context context = TestSdk.start();
        // A non-empty server_url replaces every URL in both groups below.
        reloadWith(context, "3", "http://127.0.0.1:1/");
        for (String url : new String[] {ServerConfig.serviceUrl, ServerConfig.feedUrl, ServerConfig.secureUrl,
                ServerConfig.payUrl, ServerConfig.snsUrl, ServerConfig.feedFallbackUrl}) {
            assertEquals("http://127.0.0.1:1/", url);
        }
        // The second group is checked only after init, the call that sets those fields here.
        ServerConfig.init(context);
        for (String url : new String[] {ServerConfig.apiUrl, ServerConfig.statUrl, ServerConfig.cfUrl, ServerConfig.p8Url}) {
            assertEquals("http://127.0.0.1:1/", url);
        }
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void configDataFileInTheAppsOwnFolderChoosesThePlatform() throws Exception {
        Context context = TestSdk.start();
        // Both files hold pf 4, but only the app's own file overrides the pf setting of 3.
        File config = new File(context.getFilesDir(), "config.data");
        File shared = new File(ServerConfig.DATA_DIR, "config.data");
        shared.getParentFile().mkdirs();
        try {
            write(shared, "{\"pf\":4}");
            reloadWith(context, "3", "");
            assertEquals(3, ServerConfig.platform);

            write(config, "{\"pf\":4}");
            reloadWith(context, "3", "");
            assertEquals(4, ServerConfig.platform);

            // An empty file and a cut-off JSON object both leave the pf setting in force, under
            // reload and init alike.
            for (String unreadable : new String[] {"", "{\"pf\":"}) {
                write(config, unreadable);
                reloadWith(context, "3", "");
                assertEquals(3, ServerConfig.platform);
                ServerConfig.init(context);
                assertEquals(3, ServerConfig.platform);
            }
        } finally {
            // Deletes both files so later tests see no override.
            config.delete();
            shared.delete();
        }
    }

    @Test
    public void backupFolderAddingUpToHundredTurnsVerboseOn() throws Exception {
        File backup = new File(ServerConfig.DATA_DIR, "back_d");
        backup.mkdirs();
        // The names 40 and 59 add up to 99, below 100, so verbose stays off. Renaming 59 to 60
        // makes 100 and turns it on.
        new File(backup, "40").createNewFile();
        new File(backup, "59").createNewFile();
        try {
            // Resets dirChecked by reflection so that checkBackupDir reads the folder again on
            // each call.
            TestSdk.setStatic("com.s1.lib.config.ServerConfig", "dirChecked", false);
            ServerConfig.verbose = false;
            ServerConfig.checkBackupDir();
            assertFalse(ServerConfig.verbose);

            new File(backup, "59").renameTo(new File(backup, "60"));
            TestSdk.setStatic("com.s1.lib.config.ServerConfig", "dirChecked", false);
            ServerConfig.checkBackupDir();
            assertTrue(ServerConfig.verbose);
        } finally {
            for (File f : backup.listFiles()) {
                f.delete();
            }
            // verbose is static, so it is turned off again for later tests.
            ServerConfig.verbose = false;
        }
    }
}
