/*
 * Builds TrueType and CFF subsets with TTFont and CFFFont, then parses the resulting bytes again
 * with TTMetric, TTFont and CFFMetric to see what was kept. In the TrueType case a composite glyph
 * is added, and the test checks that its component is kept while an unused glyph gets no data. In
 * the CFF case the table is read whole and subset, and its charstrings are compared one by one
 * with the original's.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;

import junit.framework.TestCase;

/**
 * Font subsets as the output libraries embed them, read back.
 */
public class FontSubsetTest extends TestCase {

    public void testTrueTypeSubsetKeepsTheGlyphsUsed() throws Exception {
        String file = FontCatalogTest.TTF + "DejaVuSans.ttf";
        TTMetric m = new TTMetric(new SeekableFileInputStream(file), 1);
        SeekableInput in = new SeekableFileInputStream(file);
        TTFont font = new TTFont(in, 1);
        // a composite glyph: its components are kept with it
        int aacute = m.ucm('\u00C1').c, a = m.ucm('A').c, b = m.ucm('B').c;
        font.addGlyph(aacute);
        byte[] subset = font.createSubset();
        // The source stream is closed only after createSubset has run.
        in.close();
        // the directory header: numTables, searchRange, entrySelector, rangeShift
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(subset);
        int numTables = h.getShort(4);
        // The sfnt directory's search fields follow from numTables. With 11 tables, highestOneBit
        // gives 8, so searchRange is 128, entrySelector is 3 and rangeShift is 11*16-128 = 48.
        assertEquals(16 * Integer.highestOneBit(numTables), h.getShort(6));
        assertEquals(Integer.numberOfTrailingZeros(Integer.highestOneBit(numTables)), h.getShort(8));
        assertEquals(numTables * 16 - h.getShort(6), h.getShort(10));

        TTFont back = new TTFont(new SeekableByteArrayInputStream(subset), 1);
        // The subset keeps the full glyph count, so glyph indices still line up with the original
        // font.
        assertEquals(m.numGlyphs, back.numGlyphs);
        // A glyph has outline data when its loca offset is below the next one. B was never added,
        // so its two offsets are equal.
        assertTrue(back.glyphoffsets[aacute + 1] > back.glyphoffsets[aacute]);
        assertTrue(back.glyphoffsets[a + 1] > back.glyphoffsets[a]);
        assertEquals(back.glyphoffsets[b], back.glyphoffsets[b + 1]);
        // the subset is still a font the metric reader takes, with the same glyph indices
        TTMetric mback = new TTMetric(new SeekableByteArrayInputStream(subset), 1);
        assertEquals(m.fontName, mback.fontName);
        assertEquals(aacute, mback.ucm('\u00C1').c);
    }

    public void testCFFSubsetBlanksTheGlyphsNotUsed() throws Exception {
        SeekableInput in = new SeekableFileInputStream(FontCatalogTest.OTF + "C059-Roman.otf");
        TTMetric m = new TTMetric(in, 1);
        assertTrue(m.isCFF);
        // as the PDF library does: the CFF table is read whole, then subset
        byte[] table = new byte[(int) m.cff_length];
        in.seek(m.cff_offset);
        in.readFully(table);
        CFFFont font = new CFFFont(new SeekableByteArrayInputStream(table), m.getCFFMetric());
        int a = m.ucm('A').c, b = m.ucm('B').c;
        font.addGlyph(a);
        byte[] subset = font.createSubset();
        CFFMetric cff = m.getCFFMetric();
        // charstringsOffset counts from the start of the CFF table, hence the added cff_offset
        // here. The subset's own stream further down starts at the table and is seeked without it.
        in.seek(m.cff_offset + cff.charstringsOffset);
        Array original = cff.readINDEXData(in);
        in.close();

        // Blanked charstrings keep their lengths, so the whole table is as long as the original
        // and the INDEX offsets stay where they were.
        assertEquals(m.cff_length, subset.length);
        SeekableInput back = new SeekableByteArrayInputStream(subset);
        CFFMetric cffBack = new CFFMetric(back, null);
        back.seek(cffBack.charstringsOffset);
        Array charstrings = cffBack.readINDEXData(back);
        // ISO-8859-1 maps every byte to one char, so this string comparison is byte for byte.
        assertEquals(new String((byte[]) original.get(a), "ISO-8859-1"), new String((byte[]) charstrings.get(a), "ISO-8859-1"));
        byte[] blank = (byte[]) charstrings.get(b);
        assertEquals(((byte[]) original.get(b)).length, blank.length);
        for (int i = 0; i < blank.length; i++) {
            assertEquals(14, blank[i]);
        }
    }
}
