/*
 * Checks glyph-name lookup in GlyphList. It covers the default list loaded by init and a list read
 * from "code;name" lines that takes precedence over it. It also covers the uniXXXX and uXXXX
 * names, a zero code refused with its line number, and a CMap cidrange read by readCMap.
 */
package com.ixrivia.fonts;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

/**
 * Glyph names to Unicode: the standard list (agl.txt), a font's own list, and the uniXXXX and
 * uXXXX forms.
 */
public class GlyphListTest extends TestCase {

    public void testNamesToUnicode() throws Exception {
        // The default list must be loaded before dflt is used and before names missing from a
        // font's list can fall back to it.
        GlyphList.init();
        GlyphList gl = new GlyphList(new ByteArrayInputStream("# own\nE000;A\nE001;myglyph\n".getBytes("ISO-8859-1")));
        assertEquals("A", new String(GlyphList.dflt.getUnicodes("A")));
        // Asmall and Euro.alt are not in the own list, so they come from the default one; the part
        // after the dot is dropped from Euro.alt.
        assertEquals("\uF761", new String(gl.getUnicodes("Asmall")));
        assertEquals("\u20AC", new String(gl.getUnicodes("Euro.alt")));
        assertEquals("\uE001", new String(gl.getUnicodes("myglyph")));
        // the font's own list comes first
        assertEquals("\uE000", new String(gl.getUnicodes("A")));
        assertEquals("\u0416", new String(gl.getUnicodes("uni0416")));
        assertEquals("\u1E9E", new String(gl.getUnicodes("u1E9E")));
        // "uniform" starts with uni but the rest is not hex, so the lookup gives null.
        assertNull(gl.getUnicodes("uniform"));
        assertNull(gl.getUnicodes("nosuchglyph"));
    }

    public void testZeroCodeIsAFormatError() throws Exception {
        try {
            new GlyphList(new ByteArrayInputStream("0041;A\n0000;null\n".getBytes("ISO-8859-1")));
            fail();
        } catch (FontFileFormatError e) {
            // The message names the line of the zero code, the second of the input.
            assertTrue(e.getMessage(), e.getMessage().startsWith("[Line 2]"));
        }
    }

    public void testCMapRangeEndingAtFFFF() throws Exception {
        GlyphList gl = new GlyphList();
        gl.readCMap(new ByteArrayInputStream("%!PS-Adobe-3.0 Resource-CMap\n1 begincidrange\n<fff0> <ffff> 1\nendcidrange\n".getBytes("ISO-8859-1")));
        assertEquals("\uFFF0", new String(gl.getUserUnicode("1")));
        // The range maps CID 1 to U+FFF0, so CID 16 lands on 0xFFF0 + 15 = U+FFFF, the last code
        // of the range.
        assertEquals("\uFFFF", new String(gl.getUserUnicode("16")));
    }
}
