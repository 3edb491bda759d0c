package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

import java.io.IOException;

/**
  * This is an abstract font utility class for renderers. It implements the layer between the
  * renderer and the FontCatalog class: it creates a FontDescriptor for each font record in use,
  * tracks the glyphs used for font subsets and maps <tt>char</tt> values to a set of single-byte
  * encodings or to multi-byte codes.
  */
public abstract class U28 {

    /**
      * A hashtable of font descriptors.
      */
    public final Hashtable fontStateTable = new Hashtable();

    /**
      * The current font descriptor.
      */
    protected FontDescriptor curFont = null;

    /**
      * The flag to signal whether processText call can reuse the current font.
      */
    protected boolean fontSpecified = false;

    /**
      * Point to the current single-byte encoding (subfont) of the current font.
      */
    protected int fontEncoding = 0;

    /**
      * The font catalog used to look up font records.
      */
    protected final FontCatalog catalog;
    
    public U28(FontCatalog cat) { catalog = cat; }

    /**
      * A hashtable mapping base font names to Array objects containing encoding tables as
      * subsequent elements.
      */
    protected Hashtable encodingTablesCache = new Hashtable();

    /**
      * A hashtable mapping base font names to the set of glyphs used so far.
      */
    protected Hashtable usedGlyphsCache = new Hashtable();

    protected abstract void flushTextBuffer() throws IOException;
    protected abstract boolean isOneByteText(FontRecord frec);
    protected abstract boolean isProcessAsUnicode(FontRecord frec);

    public void resetFont() {
        fontSpecified = false;
    }

    public void selectFont(String family, int weight, String style, String variant) {
        selectFont(family, weight, style, variant, false);
    }
    
    /**
     * Descriptors are cached per font record. Encoding tables and used-glyph sets are shared by
     * all records with the same font name, so their subsets grow together. A cache hit still
     * resets to encoding 0.
     */
    public void selectFont(String family, int weight, String style, String variant, boolean forceEmbed) {
        fontSpecified = false;
        fontEncoding = 0;

        FontRecord frec = catalog.getFontRecord(family, weight, style, variant);
        curFont = (FontDescriptor)fontStateTable.get(frec);
        if (curFont != null)
            return;

        // Shared tables to keep data across element boundaries and enable font subsets
        String fname = frec.getMetric().fontName;
        Array encTable = (Array)encodingTablesCache.get(fname);
        UsedGlyphs used = (UsedGlyphs)usedGlyphsCache.get(fname);
        curFont = new FontDescriptor(frec, encTable, used, forceEmbed);
        fontStateTable.put(frec, curFont);
        encodingTablesCache.put(fname, curFont.encodingTable);
        usedGlyphsCache.put(fname, curFont.used);
    }

    protected char[] txt = new char[32];
    protected int itxt = 0;

    public void processText(final String value) throws IOException {
        if (isOneByteText(curFont.record))
            processOneByteText(value);
        else if (isProcessAsUnicode(curFont.record))
            processMultiByteTextUnicode(value);
        else
            processMultiByteTextCID(value);
    }

    /**
      * Maps each char to a single-byte code of one of the font's encodings, switching or extending
      * encodings as needed, and marks the glyphs as used.
      */
    private void processOneByteText(final String value) throws IOException {
        // The capacity check counts only this value, so the buffer is assumed empty (itxt 0) on
        // entry.
        if (txt.length < value.length()) {
            txt = new char[value.length()];
        }
        
        Encoding enc = null;
        // A font that cannot extend must already have encodings. An extendable one with none yet
        // gets an empty encoding at index 0.
        if (!curFont.canExtend) {
            if (curFont.encodingTable.length() == 0)
                throw new RuntimeException("Empty encoding table in font descriptor");
            enc = (Encoding)curFont.encodingTable.get(fontEncoding);
        } else if (curFont.encodingTable.length() != 0) {
            try {
                enc = (Encoding)curFont.encodingTable.get(fontEncoding);
            }
            catch (Exception e) {
                throw new RuntimeException("Wrong encoding is specified");
            }
        } else {                                     // encoding table is empty
            enc = new Encoding();
            curFont.encodingTable.put(0, enc);       // (re)set current encoding by putting 'enc'
        }
        
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            int code = enc.getCode(ch);
            CharMetrics cm = curFont.record.getMetric().ucm(ch);
            // A char without metrics is replaced by the missing glyph's char, or dropped if there
            // is none.
            if (cm == null) {
                cm = curFont.record.getMetric().missingGlyph;
                if (cm == null)
                    continue;
                ch = cm.uc;
                code = enc.getCode(ch);
            }
            if (code == -1) {
                // look for the char in the other encodings
                Encoding nextenc = null;
                int nextencindex = 0;
                // If no encoding has the char, nextencindex ends equal to the number of encodings
                // and nextenc is the last one.
                for (nextencindex = 0; nextencindex < curFont.encodingTable.length(); ++nextencindex) {
                    nextenc = (Encoding)curFont.encodingTable.get(nextencindex);
                    if (nextenc != null) {
                        code = nextenc.getCode(ch);
                        if (code != -1) {
                            break;
                        }
                    } else {
                        throw new RuntimeException("Null encoding in font descriptor");
                    }
                }
                if (code == -1) {
                    // With no way to add the char, a space (or the missing glyph) is written in
                    // the current encoding instead, and the flag records the loss.
                    if (!curFont.canExtend) {
                        curFont.hasUnmappedChars = true;
                        nextencindex = fontEncoding;
                        // all encodings exhausted, no place to put the char
                        cm = curFont.record.getMetric().ucm(' ');
		        if (cm == null) {
		            cm = curFont.record.getMetric().missingGlyph;
		            if (cm == null)
		                continue;
		        }
                        ch = cm.uc;
                        code = enc.getCode(ch);
                    } else {                        // one-byte text: extend the font with an encoding table
                        if (nextenc.hasRoom()) {
                            // The last encoding still has free codes, so the char goes there;
                            // otherwise a new encoding takes the next index.
                            nextencindex--;          // cancel the last auto-incrementing
                        } else {                    // new font subset is necessary
                            nextenc = new Encoding();
                            curFont.encodingTable.put(nextencindex, nextenc);
                        }
                        code = nextenc.assignCode(ch, cm);
                    }
                }
                // Text gathered so far belongs to the old encoding, so it is flushed before
                // switching. fontSpecified is cleared so the current font is not reused for the
                // new encoding.
                if (nextencindex != fontEncoding) {
                    // reset fontset
                    flushTextBuffer();
                    fontSpecified = false;
                    fontEncoding = nextencindex;
                    enc = nextenc;
                }
            }
            txt[itxt++] = (char)code;
            // Glyphs are recorded by char value, after any substitution above.
            curFont.used.markGlyph(ch);
        }
        flushTextBuffer();
    }

    public void processMultiByteTextUnicode(final String value) throws IOException {
        if (txt.length < value.length() * 2) {
            txt = new char[value.length() * 2];
        }
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);

            // Each char becomes two bytes, high byte first: U+4E2D gives 0x4E, 0x2D.
            txt[itxt++] = (char)((ch >> 8) & 255);
            txt[itxt++] = (char)(ch & 255);
            curFont.used.markGlyph(ch);
        }
        flushTextBuffer();
    }

    public void processMultiByteTextCID(final String value) throws IOException {
        if (txt.length < value.length() * 2) {
            txt = new char[value.length() * 2];
        }

        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            CharMetrics cm = curFont.record.getMetric().ucm(ch);
            // A char without metrics is replaced by the missing glyph's char, as in the one-byte
            // path and as the text was measured; with no missing glyph it becomes code 0 and is
            // not marked. The others are written as the metric's code, not the char.
            if (cm == null) {
                cm = curFont.record.getMetric().missingGlyph;
                if (cm != null)
                    ch = cm.uc;
            }
            if (cm == null) {
                ch = (char)0;
            } else {
                curFont.used.markGlyph(ch);
                ch = (char)cm.c;
            }

            txt[itxt++] = (char)((ch >> 8) & 255);
            txt[itxt++] = (char)(ch & 255);
        }
        flushTextBuffer();
    }
}
