/*
 * Subsets a CFF font by marking used glyphs and rewriting the CharStrings INDEX. On construction,
 * init reads every charstring and, for non-CID fonts, the local subroutines; then glyph 0 is
 * marked. addGlyph marks a glyph and, for Type 2 charstrings, recursively marks the two glyphs
 * that CFFMetric.composeGlyphs reports. createSubset then copies the input byte for byte,
 * replacing each unmarked glyph's charstring with endchar bytes of the same length so that all
 * offsets stay valid.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.SeekableFileInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.SeekableInputOffsetFilter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Encapsulates information of the CFF/Type2 font.
 */
public class CFFFont {
    /**
     * The shared set of marked glyphs; createSubset queries it to decide which charstrings to
     * keep.
     */
    public UsedGlyphs used = new UsedGlyphs();
    public final int format;

    private final CFFMetric cffm;
    private final SeekableInput in;

    private static final int TYPE1 = 1;
    private static final int TYPE2 = 2;

    private Array charstrings = new Array(); // array of byte arrays
    private Array lsubrs = new Array();

    /**
     * Class constructor
     *
     * @param in CFF file input. It must be opened and proper position set (CFF header)
     * @param cffm CFFMetric object for this CFF input
     */
    public CFFFont(SeekableInput in, CFFMetric cffm) throws IOException, FontFileFormatError {
        this.in = in;
        this.cffm = cffm;
	    this.used.clearGlyphs();
        // The charstring type read from the metric; only type 2 makes addGlyph follow composite
        // glyphs.
        format = cffm.charstringType;
        init();
        // Glyph 0 is marked at construction, so its outline is kept in every subset.
        addGlyph(0);
    }

    /**
     * This function reads all known glyph data from CFF so that it can be embedded (subset)
     */
    public void init() throws IOException, FontFileFormatError {
        // charstrings is indexed by glyph position in the INDEX, which is the numbering addGlyph
        // and createSubset use to fetch entries.
        in.seek(cffm.charstringsOffset);
        charstrings = cffm.readINDEXData(in);

        if (!cffm.isCIDFont) {
            in.seek(cffm.privateDictOffset + cffm.localSubrsOffset);

            // An offset of -1 means the font has no local subroutines; lsubrs then stays the empty
            // array set at its declaration.
            if (cffm.localSubrsOffset != -1) {
                lsubrs = cffm.readINDEXData(in);
            }
        }
    }

    public void addGlyph(int n) throws FontFileFormatError {
        // The glyph is marked before its components are followed, so reaching an already marked
        // glyph, including the glyph itself, ends the recursion.
        if (used.checkGlyph((char) n))
            return;
        used.markGlyph((char) n);
        if (format == TYPE1) {
        }
        if (format == TYPE2) {
            if (n < 0)
                return;
            byte chars[] = (byte[]) charstrings.get(n);
            if (chars == null)
                return;
            int[] cids = null;
            // A non-null result names two glyphs that the composite draws; both are marked
            // recursively so their outlines survive subsetting.
            cids = cffm.composeGlyphs(chars, lsubrs, cffm.globalSubrs);
            if (cids != null) {
                addGlyph(cids[0]);
                addGlyph(cids[1]);
            }
        }
    }

    public byte[] createSubset() throws IOException, FontFileFormatError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Copy everything before the CharStrings INDEX
        in.seek(0);
        // Everything before the CharStrings INDEX is copied unchanged, starting from offset 0.
        byte[] buf = new byte[(int) cffm.charstringsOffset];
        in.readFully(buf);
        out.write(buf);

        // The count is written back as two big-endian bytes and the offset size as one byte; for
        // example, int2short(300) yields 0x01, 0x2C.
        int numGlyphs = cffm.readINDEXElementsCount(in);
        int offsetGlyphSize = cffm.readINDEXOffsetElementSize(in);
        out.write(int2short(numGlyphs));
        out.write(offsetGlyphSize);

        //copying INDEX
        writeIn2Out(in,out,(numGlyphs + 1) * offsetGlyphSize);

        // Copy glyph charstrings, blanking the unused ones, and sum their size
        int chscount = 0;
        // For CID fonts the used state is looked up by the glyph's CID, otherwise by its position;
        // charstrings keep their original lengths, so the copied offset array still fits.
        for (int i = 0; i < numGlyphs; i++) {
            int cid = cffm.isCIDFont ? cffm.getGlyphCID(i) : i;
            byte[] chars = (byte[]) charstrings.get(i);
            chscount += chars.length;
            if (!used.checkGlyph((char) cid)) {
                // Cloning leaves the cached charstring intact, so later addGlyph calls and
                // repeated subsets still see the real outline.
                chars = chars.clone();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = 14;// endchar; not suitable for Type 1 charstrings
                }
            }
            out.write(chars);
        }

        // The input still sits at the start of the charstring data; skipping the summed original
        // lengths moves it to just past the CharStrings INDEX.
        in.skipBytes(chscount);

        // Copy the rest of the font (with local subrs)
        buf = new byte[16384];
        int len = -1;
        // All remaining bytes, including any local subroutines, are copied until read returns -1.
        while ((len = in.read(buf)) != -1)
            out.write(buf,0,len);

        return out.toByteArray();
    }

    /**
     * Only the low 16 bits are kept, with the high byte first.
     */
    byte[] int2short(int i) {
        byte[] tmp = new byte[2];
        tmp[0] = (byte) ((i >> 8) & 0xff);
        tmp[1] = (byte) (i & 0xff);
        return tmp;
    }

    void writeIn2Out(SeekableInput in,OutputStream out,long length) throws IOException, FontFileFormatError {

        if (length<0) throw new FontFileFormatError("Trying to write data of negative length; CFF subsetting is broken");
        byte buf[] = new byte[16384];
        int chunkSize;
        // Copies in chunks of at most 16384 bytes; for example, a length of 40000 goes as 16384,
        // 16384 and 7232.
        for (long lenToGo = length; lenToGo > 0;) {
            chunkSize = (lenToGo > buf.length) ? buf.length : (int) lenToGo;
            in.read(buf, 0, chunkSize);
            out.write(buf, 0, chunkSize);
            lenToGo -= chunkSize;
        }
    }

    public static class Test extends TestCase {

        /**
         * Copies a test resource to a file and builds a metric from it, accepting either success
         * or a FontFileFormatError that carries the predefined-charset message; any other message
         * fails the test.
         */
        public void testCFFMetricCreation() throws IOException, FontFileFormatError {
            // either creation succeeds or the predefined-charset error is reported
            try {
                resourceToFile("com/ixrivia/fonts/TEST_DATA/TimesRoman.test", "temp.tst");
                new CFFMetric(new SeekableInputOffsetFilter(new SeekableFileInputStream("temp.tst"),0), null);
                Assert.assertTrue(true);
            } catch (FontFileFormatError fffe) {
                Assert.assertTrue("Support for OpenType/CFF fonts with predefined charset not implemented yet".equals(fffe.getMessage()));
            }
        }

        /**
         * Writes the class-path resource to the named file in 1024-byte chunks, closing both
         * streams even when copying fails.
         */
        private void resourceToFile(String r, String f) throws IOException {
            InputStream is = ClassLoader.getSystemResourceAsStream(r);
            try {
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    byte[] buf = new byte[1024];
                    int read;
                    while ((read = is.read(buf, 0, 1024)) >= 0) {
                        fos.write(buf, 0, read);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                is.close();
            }
        }
    }
}
