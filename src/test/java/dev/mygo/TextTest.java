/*
 * Exercises the text calls: loading font files under a family name, then asking for font metrics,
 * per-string and per-character advances, and rasterised glyph masks. Tests read real DejaVu fonts
 * from the host's system font directory, so they need those files present. Font families resolve
 * by the name given at load time, which makes each test load its font before querying it. The
 * helpers write request fields in the exact order each call reads them, with size 20, weight 400
 * and two false flags unless a test says otherwise.
 */
package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.webview.WireBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextTest {
    /**
     * Files.readAllBytes throws if these host fonts are missing, which fails the test before any
     * call is made.
     */
    private static final Path SANS = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private static final Path MONO = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");

    private static WireBuffer load(Path font, String family) throws Exception {
        // A null path sends three arbitrary bytes that are not a font, so the loader must reply
        // with an error.
        byte[] bytes = font == null ? new byte[] {1, 2, 3} : Files.readAllBytes(font);
        return AppProcess.call(0x55, m -> { m.writeBytes(bytes); m.writeString(family); });
    }

    private static double[] doubles(WireBuffer reply) {
        // Advance replies are a varint count followed by that many doubles; the count sizes the
        // array, so a count of 0 gives an empty array.
        double[] out = new double[(int) reply.readVarint()];
        for (int i = 0; i < out.length; i++) {
            out[i] = reply.readDouble();
        }
        return out;
    }

    /**
     * Sends a list of strings and gets one total advance per string, in list order.
     */
    private static double[] runAdvances(String family, List<String> strings) {
        return doubles(AppProcess.call(0x52, m -> {
            m.writeString(family);
            m.writeDouble(20);
            m.writeSint64(400);
            m.writeBool(false);
            m.writeBool(false);
            m.writeStringList(strings);
        }));
    }

    /**
     * Gets one advance per UTF-16 char of the text; rtl selects the shaping direction.
     */
    private static double[] charAdvances(String family, String text, boolean rtl) {
        return doubles(AppProcess.call(0x53, m -> {
            m.writeString(family);
            m.writeDouble(20);
            m.writeSint64(400);
            m.writeBool(false);
            m.writeBool(false);
            m.writeString(text);
            m.writeBool(rtl);
        }));
    }

    /**
     * The two doubles after the text are sent as 1 and 0 for every glyph request.
     */
    private static WireBuffer glyph(String family, double size, String text) {
        return AppProcess.call(0x54, m -> {
            m.writeString(family);
            m.writeDouble(size);
            m.writeSint64(400);
            m.writeBool(false);
            m.writeString(text);
            m.writeDouble(1);
            m.writeDouble(0);
        });
    }

    @Test
    public void loadedFontsAreUsableByName() throws Exception {
        AppProcess.launch();
        WireBuffer named = load(SANS, "Deja");
        // The reply is the registered family name, then an error string that is empty on success.
        assertEquals("Deja", named.readString());
        assertEquals("", named.readString());
        // Without a name the family is "font" and the count of loaded fonts.
        WireBuffer unnamed = load(MONO, "");
        assertEquals("font2", unnamed.readString());
        WireBuffer bad = load(null, "Broken");
        assertEquals("", bad.readString());
        // A failed load returns an empty family name and an error prefixed with "mygo: ".
        assertTrue(bad.readString().startsWith("mygo: "));

        // Names that don't resolve are passed over, so both lists use the loaded font.
        double[] sans = runAdvances("'Nope', \"Deja\", serif", List.of("iii", "mmm"));
        double[] mono = runAdvances("font2", List.of("iii", "mmm"));
        // DejaVu Sans is proportional, so "iii" is narrower than "mmm"; the monospaced font gives
        // both the same width.
        assertTrue(sans[0] < sans[1]);
        assertEquals(mono[0], mono[1], 1e-6);
    }

    @Test
    public void metricsAndAdvances() throws Exception {
        AppProcess.launch();
        load(SANS, "Deja");
        WireBuffer metrics = AppProcess.call(0x51, m -> {
            m.writeString("Deja");
            m.writeDouble(20);
            m.writeSint64(400);
            m.writeBool(false);
        });
        double ascent = metrics.readDouble();
        double descent = metrics.readDouble();
        double xHeight = metrics.readDouble();
        double underline = metrics.readDouble();
        double thickness = metrics.readDouble();
        double strikeout = metrics.readDouble();
        // These are sanity bounds only: ascent above x-height, and every metric positive, with
        // strikeout below ascent.
        assertTrue(ascent > xHeight && xHeight > 0 && descent > 0);
        assertTrue(underline > 0 && thickness > 0 && strikeout > 0 && strikeout < ascent);

        double[] runs = runAdvances("Deja", List.of("i", "WWW", ""));
        assertEquals(3, runs.length);
        // Three W's must be wider than three times one i, and an empty string advances 0.
        assertTrue(runs[1] > 3 * runs[0]);
        assertEquals(0, runs[2], 0);

        // One advance per UTF-16 char, in either direction; the surrogate pair's second half is 0.
        double[] chars = charAdvances("Deja", "iW\uD83D\uDE00", false);
        assertEquals(4, chars.length);
        assertTrue(chars[1] > chars[0]);
        assertEquals(0, chars[3], 0);
        // Right-to-left text still yields one advance per char.
        assertEquals(3, charAdvances("Deja", "abc", true).length);
    }

    @Test
    public void glyphMasks() throws Exception {
        AppProcess.launch();
        load(SANS, "Deja");
        WireBuffer mask = glyph("Deja", 32, "A");
        long dx = mask.readSint64();
        long dy = mask.readSint64();
        long w = mask.readSint64();
        long h = mask.readSint64();
        // A negative dy places the mask's top above the baseline; the size checks require a real
        // bitmap.
        assertTrue(dy < 0 && w > 4 && h > 4);
        assertFalse(mask.readBool());
        byte[] alpha = mask.readBytes();
        // The alpha mask is one byte per pixel, row by row, so its length equals w times h.
        assertEquals(w * h, alpha.length);
        int inked = 0;
        for (byte a : alpha) {
            inked += a != 0 ? 1 : 0;
        }
        // Some but not all pixels are inked, showing the mask holds the glyph's shape rather than
        // a filled box.
        assertTrue(inked > 0 && inked < alpha.length);
        assertNotEquals(0, dx + 1);

        // Whitespace, a size of 3000 and a zero-width space all give the same empty reply: four
        // zeros, false and no bytes.
        for (WireBuffer none : new WireBuffer[] {glyph("Deja", 32, " \t"), glyph("Deja", 3000, "W"), glyph("Deja", 32, "\u200B")}) {
            assertEquals(0, none.readSint64());
            assertEquals(0, none.readSint64());
            assertEquals(0, none.readSint64());
            assertEquals(0, none.readSint64());
            assertFalse(none.readBool());
            assertEquals(0, none.readBytes().length);
        }
    }
}
