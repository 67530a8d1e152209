/*
 * Exercises StringTable, BitmapFont and VehicleData directly on their own classes, with resources
 * from the classpath and no emulator. BitmapFont keeps static state: commonData must be set before
 * a font loads, and measure leaves the text's height in textHeight, which the tests read right
 * after it.
 */
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the screens, on the game's classes as the test loads them: the string table's
 * format, the bitmap font's measuring and wrapping, and the cars' list.
 */
public class RulesTest {

    static byte[] resource(String path) throws Exception {
        InputStream in = RulesTest.class.getResourceAsStream(path);
        // The buffer is sized by available(), and readFully either fills all of it or throws.
        byte[] data = new byte[in.available()];
        new java.io.DataInputStream(in).readFully(data);
        in.close();
        return data;
    }

    @Test
    public void stringTableReadsTheLastIdAndNonAsciiTextWhole() throws Exception {
        StringTable.load(0, resource("/Res/STR_FR.bin"), resource("/Res/STR_FR.off"));
        assertEquals("Carri\u00e8re", StringTable.get(0, 95));
        assertTrue(StringTable.get(0, 157).startsWith("Racing Demo\nVersion %v\n"));
        assertTrue(StringTable.get(0, 157).endsWith("minute de course."));
    }

    static BitmapFont textFont() throws Exception {
        byte[] pack = resource("/Res/fonts");
        // The pack starts with a little-endian 16-bit count, followed by 4 bytes per entry whose
        // first two bytes give an offset counted from the end of that table. Example: a count of 5
        // makes a 20-byte table, so an entry offset of 10 points to byte 2+20+10=32.
        int[] offsets = new int[(pack[0] & 0xff) | (pack[1] & 0xff) << 8];

        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = 2 + 4 * offsets.length + ((pack[2 + 4 * i] & 0xff) | (pack[3 + 4 * i] & 0xff) << 8);
        }

        // The bytes from entry 0 up to entry 1 are the shared data; the bytes from entry 3 up to
        // entry 4 are this font's.
        BitmapFont.commonData = java.util.Arrays.copyOfRange(pack, offsets[0], offsets[1]);
        BitmapFont font = new BitmapFont();
        font.load(java.util.Arrays.copyOfRange(pack, offsets[3], offsets[4]), 0);
        return font;
    }

    @Test
    public void bitmapFontMeasuresLinesAndWrapsAtSpaces() throws Exception {
        BitmapFont font = textFont();
        font.measure("A");
        int line = BitmapFont.textHeight;
        // A text of several lines measures as its widest line, and textHeight grows by one line
        // height for each line.
        assertEquals(font.measure("AB"), font.measure("A\nAB\nB"));
        assertEquals(3 * line, BitmapFont.textHeight);
        // a character with no glyph advances like a space
        assertEquals(font.measure(" "), font.measure("\u4e00"));

        String text = "Win the races of five events, each with its rewards";
        // Wrapping only turns spaces into newlines, and every resulting line fits in 60. A text
        // that already fits keeps its own newline.
        String wrapped = font.wrap(text, 60);
        assertEquals(text, wrapped.replace('\n', ' '));
        assertTrue(wrapped.indexOf('\n') > 0);

        for (String part : wrapped.split("\n")) {
            assertTrue(part, font.measure(part) <= 60);
        }

        assertEquals("Turn it on?\nLeft: yes", font.wrap("Turn it on?\nLeft: yes", 124));
    }

    @Test
    public void carListStartsOnTheFirstUnlockedCarWrapsAndRelocks() {
        // With only car 1 unlocked, the selection starts on car 1. scroll(false) steps down and
        // wraps, 1 to 0 to 4, and scroll(true) wraps 4 back to 0, so locked cars can still be
        // selected. setUnlocked replaces the flags in both directions. With car 0 unlocked, the
        // selection starts on car 0 and nameId returns 10.
        VehicleData cars = new VehicleData(new boolean[] {false, true, false, false, false});
        assertEquals(1, cars.selected);
        cars.scroll(false);
        cars.scroll(false);
        assertEquals(4, cars.selected);
        cars.scroll(true);
        assertEquals(0, cars.selected);
        assertFalse(cars.isUnlocked(0));
        cars.setUnlocked(new boolean[] {true, true, false, false, false});
        assertTrue(cars.isUnlocked(0));
        cars.setUnlocked(new boolean[] {false, true, false, false, false});
        assertFalse(cars.isUnlocked(0));
        assertEquals(10, new VehicleData(new boolean[] {true, true, false, false, false}).nameId());
    }
}
