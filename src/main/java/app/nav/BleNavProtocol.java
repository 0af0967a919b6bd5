/*
 * Builds byte payloads for a BLE link. Text is folded to printable ASCII, written behind a
 * one-byte length and capped at a byte limit, and integers go out as four little-endian bytes. The
 * UUIDs and arrowNames are fixed constants for that link.
 */
package app.nav;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * BLE navigation protocol: GATT UUIDs, arrow names and encoders for
 * little-endian integers and length-prefixed ASCII strings.
 */
public abstract class BleNavProtocol {

    public static final UUID serviceUuid = UUID.fromString("c26a0001-6f72-4265-7341-75746f6d6f74");
    public static final UUID instructionUuid = UUID.fromString("c26a0002-6f72-4265-7341-75746f6d6f74");
    public static final UUID distanceUuid = UUID.fromString("c26a0003-6f72-4265-7341-75746f6d6f74");

    public static final List<String> arrowNames = kotlin.collections.CollectionsKt.listOf(new String[]{
            "straight", "left", "right", "slight_left", "slight_right",
            "uturn", "roundabout1", "roundabout2", "roundabout3",
            "roundabout4", "roundabout5", "arrive"});

    // Strips accents, maps dashes/bullets to '-' and non-breaking spaces to ' ', drops other non-ASCII.
    public static String normalizeText(String s) {
        String nfd = Normalizer.normalize(s, Normalizer.Form.NFD);
        // NFD splits an accented letter into its base plus combining marks, so removing \p{M}
        // turns "é" into "e" instead of losing the letter to the ASCII filter below.
        nfd = Pattern.compile("\\p{M}+").matcher(nfd).replaceAll("");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nfd.length(); i++) {
            char c = nfd.charAt(i);
            if (c == '\u00b7' || c == '\u2022' || c == '\u2013' || c == '\u2014') { sb.append('-'); continue; }
            if (c == '\u00a0' || c == '\u202f') { sb.append(' '); continue; }
            // Anything outside 0x20–0x7E is dropped, including tab, newline and DEL, so "Café –
            // Rue" becomes "Cafe - Rue".
            if (c >= 0x20 && c < 0x7F) { sb.append(c); }
        }
        return sb.toString();
    }

    // Writes a one-byte length followed by the bytes, cut to maxBytes without splitting a UTF-8 sequence.
    public static void writeString(ByteArrayOutputStream out, String s, int maxBytes) throws java.io.IOException {
        byte[] b = normalizeText(s).getBytes(kotlin.text.Charsets.UTF_8);
        if (b.length > maxBytes) {
            int cut = maxBytes;
            while (cut > 0 && (b[cut] & 0xC0) == 0x80) cut--;
            b = java.util.Arrays.copyOf(b, cut);
        }
        out.write(b.length);
        out.write(b);
    }

    public static void writeInt32(ByteArrayOutputStream out, long v) {
        // Only the low 32 bits are written, least significant first: 0x01020304 gives 04 03 02 01,
        // and -1 gives FF FF FF FF.
        out.write((int) (v & 0xFF));
        out.write((int) ((v >> 8) & 0xFF));
        out.write((int) ((v >> 16) & 0xFF));
        out.write((int) ((v >> 24) & 0xFF));
    }
}
