/*
 * Robolectric tests of how Maps' navigation notifications are read. Some post notifications
 * through AppHost and check the screen's labels and the NavUpdate GaugeLink holds, including that
 * other apps' posts change nothing and that removal brings back NavUpdate.DEFAULT. The rest call
 * readNavUpdate directly through read, with no icon. These check distance units, the arrow id
 * chosen from the words, the rerouting and arrived flags, the 32x32 dots made from a picture and
 * journey progress. AppHost.newProcess is called between the progress groups so that each group
 * starts from an empty maximum.
 */
package com.bellelix.can2gaugelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import app.nav.GaugeLink;
import app.nav.NavUpdate;

import host.AppHost;

import java.io.File;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapsNotificationListenerTest {
    final AppHost host = new AppHost();

    @Before
    public void open() {
        host.start();
    }

    static NavUpdate read(String title, String text, String sub) {
        // With a null icon no picture is ever made, so arrow stays null even when no word fits.
        return MapsNotificationListener.Companion.readNavUpdate(title, text, sub, null);
    }

    @Test
    public void mapsGuidanceReachesTheScreenAndTheGauge() throws Exception {
        host.step("maps 300 m | Turn left onto Main St | 12 min · 4.5 km · 12:45 ETA", null);
        assertEquals("300 m", host.text("tvMapsTitle"));
        assertEquals("12 min · 4.5 km · 12:45 ETA", host.text("tvMapsSub"));
        assertEquals("Turn left onto Main St", host.text("tvInstr"));
        assertTrue(host.text("tvHeader").contains("Turn left onto Main St"));
        NavUpdate update = GaugeLink.INSTANCE.getGaugeStateFlow().getValue();
        assertEquals(Long.valueOf(300), update.distanceMeters);
        assertEquals("12 min · 4.5 km · 12:45 ETA", update.etaText);
        assertEquals("Arrow: the gauge's stored \"left\" arrow, picked from Maps' words\nJourney: 0 % done (the ring on the gauge)",
                host.text("tvArrowSource"));

        // assertSame shows another app's post left GaugeLink's update untouched, not just equal.
        host.step("post com.example.chat | Hi | hello", null);
        assertSame(update, GaugeLink.INSTANCE.getGaugeStateFlow().getValue());
        assertEquals("300 m", host.text("tvMapsTitle"));

        // Removing the Maps notification puts back NavUpdate.DEFAULT and the "No route" labels.
        host.step("maps end", null);
        assertEquals(NavUpdate.DEFAULT, GaugeLink.INSTANCE.getGaugeStateFlow().getValue());
        assertEquals("No route", host.text("tvMapsTitle"));
        assertEquals("No route", host.text("tvDist"));
    }

    @Test
    public void miniDisplayShowsPictureReroutingAndArrival() throws Exception {
        host.step("maps 80 m | Merge onto A1 | 5 min | arrow.png", new File("stubs/host"));
        assertNotNull(((ImageView) host.view("ivArrow")).getDrawable());
        assertTrue(host.text("tvArrowSource").startsWith("Arrow: Maps' own picture sent as 32x32 dots"));
        // A rerouting notice with no picture clears the arrow image shown for the previous step.
        host.step("maps Rerouting... | |", null);
        assertEquals("Rerouting", host.text("tvDist"));
        assertNull(((ImageView) host.view("ivArrow")).getDrawable());
        host.step("maps You have arrived | Main St 5 |", null);
        assertEquals("Arrived", host.text("tvDist"));
        assertEquals("Main St 5", host.text("tvInstr"));
    }

    @Test
    public void distancesInEveryUnit() {
        // "1,2 km" becomes 1200 m, while distText keeps the title's own spelling.
        assertEquals(Long.valueOf(1200), read("1,2 km", "Go", "").distanceMeters);
        assertEquals("1,2 km", read("1,2 km", "Go", "").distText);
        // 0.4 mi is 643.7 m, 500 ft is 152.4 m and 100 yd is 91.44 m, each rounded to the nearest
        // metre.
        assertEquals(Long.valueOf(644), read("0.4 mi", "Go", "").distanceMeters);
        assertEquals(Long.valueOf(152), read("500 ft", "Go", "").distanceMeters);
        assertEquals(Long.valueOf(91), read("100 yd", "Go", "").distanceMeters);
        NavUpdate none = read("Main St", "Go", "");
        assertNull(none.distanceMeters);
        assertEquals("", none.distText);
        // An empty text makes the title, minus its distance, the instruction.
        assertEquals("Main St", read("80 m Main St", "", "").instruction);
    }

    @Test
    public void arrowsFromTheWords() {
        String[] said = {"Make a U-turn", "At the roundabout, take the fourth exit", "Enter the roundabout",
                "Keep left at the fork", "Slight right onto A1", "Turn left", "Turn right", "Continue on A1",
                "Head north", "Your destination", "Merge onto A1"};
        // The roundabout's fourth exit gives 10 and an unnumbered one 7; "Keep left" gives 4,
        // ahead of plain left's 2; "Merge" fits nothing and gives 0.
        int[] arrowIds = {6, 10, 7, 4, 5, 2, 3, 1, 1, 12, 0};
        for (int i = 0; i < said.length; i++) {
            assertEquals(said[i], arrowIds[i], read("", said[i], "").arrowId);
        }
    }

    @Test
    public void reroutingAndArrived() {
        NavUpdate rerouting = read("Rerouting...", "", "");
        assertTrue(rerouting.rerouting);
        // With no distance and no text, the whole title is the instruction.
        assertEquals("Rerouting...", rerouting.instruction);
        NavUpdate arrived = read("You have arrived", "Main St 5", "");
        assertTrue(arrived.arrived);
        assertFalse(arrived.rerouting);
        // readNavUpdate always marks the update as navigating, even on arrival.
        assertTrue(arrived.navigating);
    }

    @Test
    public void mapsPictureWhenNoWordFits() {
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            // The left half is opaque white and the right half stays transparent, as a new
            // ARGB_8888 bitmap starts.
            for (int x = 0; x < 32; x++) icon.setPixel(x, y, Color.WHITE);
        }
        NavUpdate merge = MapsNotificationListener.Companion.readNavUpdate("80 m", "Merge onto A1", "", icon);
        assertEquals(32, merge.arrow.width);
        assertEquals(80, merge.arrow.distance);
        byte[] row = new byte[4];
        System.arraycopy(merge.arrow.bits, 4 * 10, row, 0, 4);
        // Scaled to 32 wide, the opaque half fills dots 0 to 15 of every row: two bytes of 0xFF
        // (-1) then two of 0.
        assertArrayEquals(new byte[]{-1, -1, 0, 0}, row);
        // "Turn left" picks a stored arrow, so the icon is not turned into dots.
        assertNull(MapsNotificationListener.Companion.readNavUpdate("80 m", "Turn left", "", icon).arrow);
    }

    @Test
    public void progressFromWhatIsLeft() {
        // The first reading, 4500 m, becomes the maximum and gives 0; 3000 m then gives 333; a
        // subtext with no amount gives -1.
        assertEquals(0, read("", "Go", "12 min · 4.5 km").progress);
        assertEquals(333, read("", "Go", "8 min · 3.0 km").progress);
        assertEquals(-1, read("", "Go", "Main St").progress);
        // The next reading expects 0, which requires the 4500 m maximum to be gone.
        AppHost.newProcess();
        assertEquals(0, read("", "Go", "1 hr 30 min").progress);
        // 90 minutes becomes the maximum, so 45 minutes left gives 500.
        assertEquals(500, read("", "Go", "45 min").progress);
        AppHost.newProcess();
        Calendar eta = Calendar.getInstance();
        eta.add(Calendar.MINUTE, 60);
        assertEquals(0, read("", "Go", String.format("%d:%02d ETA", eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE))).progress);
        eta.add(Calendar.MINUTE, -30);
        // An ETA 60 then 30 minutes away gives 0 then about 500; the allowance of 20 covers a
        // minute ticking over, as 29 of 60 gives 517.
        assertEquals(500, read("", "Go", String.format("%d:%02d ETA", eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE))).progress, 20);
    }
}
