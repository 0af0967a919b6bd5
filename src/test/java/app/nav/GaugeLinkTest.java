/*
 * Robolectric tests that drive the whole app through AppHost's scripted steps and check what
 * reaches the gauge as hex packet lines in host.written, along with screen labels and GaugeLink's
 * log. Before each test the app is started and its Bluetooth permissions are asked for and
 * granted. Most tests then connect a gauge, clear the written list and post Maps notifications as
 * "maps title | text | subtext | picture" steps. Others let time pass, lose and regain the gauge,
 * or hand GaugeLink an update directly to check how text is folded and capped.
 */
package app.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GaugeLinkTest {
    final AppHost host = new AppHost();
    final File folder = new File("stubs/host");

    @Before
    public void permissionHeld() throws Exception {
        host.start();
        // The permission button is tapped before the grant, so the grant answers a real request;
        // PermissionResultCallback then starts GaugeLink.
        host.step("tap btnBle", null);
        host.step("permissions grant", null);
    }

    @Test
    public void updateReachesTheGaugeAsTheInstructionPacket() throws Exception {
        host.step("gauge", null);
        assertEquals("Connected to gauge", host.text("tvBle"));
        // Clearing after connecting leaves only the packets caused by the next notification.
        host.written.clear();
        // In the packet the subtext's "·" comes out as "-", as normalizeText folds it, so its 15
        // bytes read "12 min - 4.5 km".
        host.step("maps 300 m | Turn left | 12 min · 4.5 km", null);
        // 1, flags, arrowId, 300 m, no picture distance, progress 0, then "300 m", "Turn left", the subtext.
        assertEquals(List.of("instruction: 01 01 02 2c 01 00 00 00 00 00 00 00 00 05 33 30 30 20 6d"
                + " 09 54 75 72 6e 20 6c 65 66 74 0f 31 32 20 6d 69 6e 20 2d 20 34 2e 35 20 6b 6d"), host.written);
        assertEquals("300 m  Turn left\n12 min · 4.5 km", host.text("tvRouteInfo"));
    }

    @Test
    public void picturePacketOnlyWithoutArrowAndWhenItChanges() throws Exception {
        host.step("gauge", null);
        host.written.clear();
        // "Merge onto A1" matches no stored arrow, so Maps' picture goes first and the instruction
        // follows; 20 20 match the 32x32 size and 50 is the 80 m.
        host.step("maps 80 m | Merge onto A1 | | arrow.png", folder);
        assertEquals(2, host.written.size());
        assertTrue(host.written.get(0).startsWith("distance: 01 20 20 50 00 00 00"));
        host.written.clear();
        // Only the subtext changes and the picture is the same, so only one packet is written.
        host.step("maps 80 m | Merge onto A1 | 5 min | arrow.png", folder);
        assertEquals(1, host.written.size());
        host.written.clear();
        // "Turn left" picks a stored arrow, so no picture packet is sent even though the
        // notification has one.
        host.step("maps 60 m | Turn left | | arrow.png", folder);
        assertEquals(1, host.written.size());
        assertTrue(host.written.get(0).startsWith("instruction: "));
    }

    @Test
    public void pictureIsSentAgainWhenOnlyItsDotsChange() throws Exception {
        host.step("gauge", null);
        host.written.clear();
        host.step("maps Merge onto A1 | | | arrow.png", folder);
        // With no distance in the title, the picture's distance is 0.
        assertTrue(host.written.get(0).startsWith("distance: 01 20 20 00 00 00 00"));
        host.written.clear();
        // Same words and distance but a different image: the changed dots alone make the picture
        // packet go out again.
        host.step("maps Merge onto A1 | | | nav_arrow_uturn.png", new File("src/main/res/drawable"));
        assertEquals(2, host.written.size());
        assertTrue(host.written.get(0).startsWith("distance: 01 20 20 00 00 00 00"));
    }

    @Test
    public void noGaugeFoundAfterThirtySecondsThenScanAgain() throws Exception {
        // At 29 seconds the scan is still running, and after 31 it has given up, so the limit lies
        // between the two.
        host.step("wait 29", null);
        assertEquals("Searching for gauge…", host.text("tvBle"));
        host.step("wait 2", null);
        assertEquals("No gauge found", host.text("tvBle"));
        host.step("tap btnScanDisplay", null);
        host.step("gauge", null);
        assertEquals("Connected to gauge", host.text("tvBle"));
    }

    @Test
    public void missingCharacteristicIsACompatibilityError() throws Exception {
        // The gauge offers only the instruction characteristic, which is logged as a compatibility
        // error, and nothing is written.
        host.gaugeCharacteristics = new java.util.UUID[]{BleNavProtocol.instructionUuid};
        host.step("gauge", null);
        assertTrue(ShadowLog.getLogsForTag("GaugeLink").stream().anyMatch(log -> log.msg.equals("Gauge compatibility error")));
        assertEquals(List.of(), host.written);
    }

    @Test
    public void lostGaugeIsReconnectedWithoutTheQueuedWrites() throws Exception {
        host.step("gauge", null);
        // With writes left unconfirmed, the two picture updates stay queued when the gauge is
        // lost.
        host.gaugeConfirmsWrites = false;
        host.step("maps 80 m | Merge onto A1 | | arrow.png", folder);
        host.step("maps 70 m | Merge onto A1 | | arrow.png", folder);
        host.step("gauge lost", null);
        assertEquals("Waiting for gauge C2:6A:00:00:00:01…", host.text("tvBle"));
        host.step("maps 50 m | Turn left | ", null);
        host.gaugeConfirmsWrites = true;
        host.written.clear();
        host.step("gauge", null);
        assertEquals("Connected to gauge", host.text("tvBle"));
        assertEquals(1, host.written.size());
        // After reconnecting, only the latest state is written: arrow 2 for "Turn left" and 0x32,
        // that is 50 m, with none of the queued 80 m or 70 m packets.
        assertTrue(host.written.get(0).startsWith("instruction: 01 01 02 32 00"));
    }

    @Test
    public void textIsFoldedAndCapped() throws Exception {
        // Accents are dropped, the dash and "·" become "-", the no-break space becomes a space and
        // trailing whitespace goes.
        assertEquals("Cafe - Rue 5 - ok", BleNavProtocol.normalizeText("Café – Rue\u00a05 · ok\t"));
        host.step("gauge", null);
        host.written.clear();
        String longText = "x".repeat(120);
        // The three 120-character strings are the distance text, the instruction and the subtext,
        // so each one hits its own cap.
        GaugeLink.INSTANCE.OnNavChanged(new NavUpdate(true, false, false, 5L, longText, longText, longText, null, 1, 0));
        host.step("wait 0", null);
        String packet = host.written.get(0);
        // Each string is a length byte and its bytes: 13 fixed bytes, then 15, 95 and 39 bytes.
        String[] bytes = packet.substring("instruction: ".length()).split(" ");
        assertEquals("0f", bytes[13]);
        assertEquals("5f", bytes[13 + 1 + 15]);
        assertEquals("27", bytes[13 + 1 + 15 + 1 + 95]);
        // 13 fixed bytes plus 3 length bytes plus 15+95+39 string bytes makes 165.
        assertEquals(13 + 3 + 15 + 95 + 39, bytes.length);
    }
}
