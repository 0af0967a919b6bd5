/*
 * Robolectric tests of MainActivity's screen, driven through an AppHost that plays the user,
 * Android's settings and permission dialog, and the gauge. Before each test, AppHost.start resets
 * the app's static state and brings the activity up to resumed and visible. Each test then sends
 * script steps such as "tap btnBle" or "permissions grant" through host.step and reads views by
 * their resource id names. Some tests also check the ActivityResultRegistry maps, GaugeLink's
 * state flow or ShadowLog, because the screen shows no trace of those effects.
 */
package com.bellelix.can2gaugelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.TextView;

import app.nav.GaugeLink;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * JUnit makes a new ScreenTest for each test, so every test gets its own AppHost and its own
     * activity.
     */
    final AppHost host = new AppHost();

    @Before
    public void open() {
        // The GaugeLink and listener state is static and outlives each test in the shared sandbox,
        // so start resets it first; it idles the main looper after each lifecycle step, so the
        // views already hold their first texts here.
        host.start();
    }

    @Test
    public void opensWithIdleTexts() {
        assertEquals("No route", host.text("tvDist"));
        assertEquals("Start a route in Google Maps", host.text("tvInstr"));
        assertEquals("No route", host.text("tvMapsTitle"));
        assertEquals("Start a route in Google Maps", host.text("tvMapsText"));
        assertEquals("Idle", host.text("tvBle"));
    }

    @Test
    public void accessLabelFollowsTheSetting() throws Exception {
        // A null folder is enough, because only a "maps" step that names a picture file reads the
        // folder.
        host.step("access on", null);
        assertEquals("Notification access: granted", host.text("tvAccess"));
        // The colour resource is resolved through the activity and compared as an int with the
        // colour the TextView currently shows.
        assertEquals(host.activity.getColor(R.color.accent_green), ((TextView) host.view("tvAccess")).getCurrentTextColor());
        assertFalse(host.view("btnAccess").isEnabled());
        host.step("access off", null);
        assertEquals("Notification access: not granted", host.text("tvAccess"));
        assertEquals(host.activity.getColor(R.color.accent_red), ((TextView) host.view("tvAccess")).getCurrentTextColor());
        // A tap clicks only an enabled view; the started settings intent therefore also shows that
        // "access off" enabled btnAccess again.
        host.step("tap btnAccess", null);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void grantStartsTheGaugeSearch() throws Exception {
        host.step("tap btnBle", null);
        // This answers the request made by the tap and passes the grant to
        // onRequestPermissionsResult; if the app had asked for nothing, the step would print a
        // note and change nothing.
        host.step("permissions grant", null);
        assertEquals("Bluetooth Permission Granted", host.text("btnBle"));
        assertFalse(host.view("btnBle").isEnabled());
        assertEquals("Searching for gauge…", host.text("tvBle"));
    }

    @Test
    public void denialLeavesTheButtonAsking() throws Exception {
        host.step("tap btnBle", null);
        host.step("permissions deny", null);
        assertEquals("Grant Bluetooth Permission", host.text("btnBle"));
        assertTrue(host.view("btnBle").isEnabled());
        assertEquals("Idle", host.text("tvBle"));
    }

    @Test
    public void answerWhileStoppedWaitsForTheNextStart() throws Exception {
        // The launcher's registry key is read before the tap, so the registry's maps can be
        // checked for it later.
        String key = host.activity.permissionLauncher.key;
        host.step("tap btnBle", null);
        // Pausing and then stopping moves the activity below STARTED before the answer comes.
        host.controller.pause().stop();
        host.step("permissions grant", null);
        // The result is held in pendingResults under the launcher key instead of reaching the
        // callback, so the button still asks.
        assertTrue(host.activity.activityResultRegistry.pendingResults.containsKey(key));
        assertEquals("Grant Bluetooth Permission", host.text("btnBle"));
        // On a new start, the registry hands the held result to the callback and clears it from
        // pendingResults; the button then shows the grant.
        host.controller.start();
        assertFalse(host.activity.activityResultRegistry.pendingResults.containsKey(key));
        assertEquals("Bluetooth Permission Granted", host.text("btnBle"));
    }

    @Test
    public void destroyUnregistersTheKey() {
        String key = host.activity.permissionLauncher.key;
        assertTrue(host.activity.activityResultRegistry.keyToLifecycleContainers.containsKey(key));
        // Destroying the activity must drop the key from both the lifecycle map and the callback
        // map.
        host.controller.pause().stop().destroy();
        assertFalse(host.activity.activityResultRegistry.keyToLifecycleContainers.containsKey(key));
        assertFalse(host.activity.activityResultRegistry.keyToCallback.containsKey(key));
    }

    @Test
    public void tbtOnStopNavAndDumpState() throws Exception {
        host.step("tap btnTbtOn", null);
        // The tap is checked through GaugeLink's shared state flow, because the screen shows no
        // navigating flag.
        assertTrue(GaugeLink.INSTANCE.getGaugeStateFlow().getValue().navigating);
        assertTrue(host.text("tvArrowSource").endsWith("Journey: not known yet (Maps shows no time or distance left), no ring"));
        host.step("tap btnStopNav", null);
        assertEquals("No route", host.text("tvDist"));
        host.step("tap btnDumpState", null);
        // ShadowLog keeps every log call made in the test, so any DumpState entry with exactly
        // this status line passes.
        assertTrue(ShadowLog.getLogsForTag("DumpState").stream().anyMatch(log -> log.msg.equals("gauge status: Idle")));
    }
}
