/*
 * Robolectric tests against the stub SDK server: one fires an action event and checks that its
 * report reaches the tracking list with type "event" and the app key, the other checks that a
 * foreground report clears the monitor's remembered class. Both poll with TestSdk.await before
 * asserting.
 */
package com.calbedex.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkstub.SdkServer;
import testsupport.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class CalbeDexAPITest {

    @Test
    public void eventReportReachesTheTrackingServer() {
        TestSdk.start();
        SdkServer server = TestSdk.server();
        CalbeDexAPI.onActionReportEvent(4242);
        TestSdk.await(() -> server.tracked.stream().anyMatch(p -> "4242".equals(p.get("event_id"))));
        // The event id arrives as a string, so 4242 is matched as "4242".
        Map<String, String> report = server.tracked.stream().filter(p -> "4242".equals(p.get("event_id"))).findFirst().get();
        assertEquals("event", report.get("type"));
        assertEquals("ttppt-app-key", report.get("app_key"));
    }

    @Test
    public void foregroundReportClearsTheRememberedClass() {
        TestSdk.start();
        TopActivityMonitor monitor = new TopActivityMonitor(RuntimeEnvironment.getApplication());
        // Seeded with a non-null value so that a later null shows the callback ran.
        monitor.foregroundClass = "other.app.Activity";
        CalbeDexAPI.reportForeground(new ClearForegroundCallback(monitor));
        TestSdk.await(() -> monitor.foregroundClass == null);
        assertNull(monitor.foregroundClass);
    }
}
