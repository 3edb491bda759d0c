package com.ixrivia.xep.gen.backends;

import com.ixrivia.fonts.AFM;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.xep.cmp.Font;
import com.ixrivia.xep.gen.H4base;

import java.util.Hashtable;

/**
 * H48bit is an abstract generator that supports 8-bit (one-byte) and
 * multibyte (two-byte, Unicode or CID) fonts.
 */
public abstract class H48bit extends H4base {

    // table font-name -> FontDescriptor
    protected Hashtable fontStateTable = new Hashtable();

    // current font descriptor
    protected FontDescriptor curFont = null;

    // cleared whenever the font or its encoding changes
    protected boolean fontSpecified = false;

    // current encoding (index in the font metric's encodingTable)
    protected int fontEncoding = 0;

    // text buffer
    protected char[] txt = new char[32];
    protected int itxt = 0;

    // write the accumulated text buffer out
    protected abstract void flushTextBuffer();

    /**
     * Selects a font with the specified name.
     *
     * @param  name         the name of the font.
     */
    protected void selectFont(String name) {

        // Both flags are reset even when the font is already cached, so every selection starts at
        // encoding 0 and the backend must specify the font again.
        fontSpecified = false;
        fontEncoding  = 0;

        // A cached descriptor is shared, so used-glyph marks build up across every selection of
        // the same name.
        curFont = (FontDescriptor)fontStateTable.get(name);
        if (curFont != null) return;

        curFont = new FontDescriptor();

        Font.TabEntry e = Font.getTabEntry(name);
        if (e == null) {
            throw new PDFLibInternalError("Font \"" + name + "\" not found");
        }

        curFont.metric = e.getMetric();
        if (curFont.metric == null) {
            throw new PDFLibInternalError(
                "Cannot obtain metrics for font \"" + name + "\"");
        }

        curFont.name   = e.name;
        curFont.embed  = e.embed;
        curFont.subset = e.subset;

        // CID-TT font
        if (e instanceof Font.TTFEntry) {
            curFont.isCID = true;
            Font.TTFEntry e1 = (Font.TTFEntry)e;
            curFont.datatype = 3;
            curFont.fontfile = e1.ttf;
            curFont.extras.put("encoding",   e1.adobeencoding);
            curFont.extras.put("ordering",   e1.adobeordering);
            curFont.extras.put("supplement", e1.adobesupplement);

        // Type1 font
        } else if (e instanceof Font.AFMEntry) {
            curFont.isCID = false;
            Font.AFMEntry e1 = (Font.AFMEntry)e;
            if (e1.pfa != null) {
                curFont.datatype = 1;
                curFont.fontfile = e1.pfa;
            } else if (e1.pfb != null) {
                curFont.datatype = 2;
                curFont.fontfile = e1.pfb;
            } else {
                curFont.datatype = 0;
                curFont.fontfile = null;
                // With no font file there is nothing to embed, so embedding is switched off
                // whatever the entry requested.
                curFont.embed = false;
            }
        }

        // Cached only after the entry and its metrics are found; a lookup that throws caches
        // nothing, so a later call tries again.
        fontStateTable.put(name,curFont);
    }

    /**
     * Write text-line to the output stream
     */
    protected void processText(String txline) {
        // Embedded CID fonts get glyph codes from uniTable; non-embedded ones get raw Unicode code
        // units.
        if (curFont.isCID) {
            // use CID encoding if font embedded
            if (curFont.embed) processMultiByteTextCID(txline);
            else processMultiByteTextUnicode(txline);
        } else {
            processOneByteText(txline);
        }
    }

    /**
     * Write text-line to the output stream. The text is output as
     * 8 bit string.
     */
    protected void processOneByteText(String txline) {

        // The size check assumes the buffer is empty (itxt is 0) on entry and after each
        // flushTextBuffer.
        if (txt.length < txline.length()) txt = new char[txline.length()];

        AFM  fontmetric = curFont.metric;
        Encoding enc = fontmetric.encodingTable[fontEncoding];

        // process characters
        for (int i = 0; i < txline.length(); i++) {
            char ch = txline.charAt(i);
            char c = enc.getCode(ch);
            // Code 0 means the character is absent from the current encoding.
            if (c == 0) {
                // this character is not in current encoding;
                // print it if any other encoding contains it
                Encoding en = null;
                int fe;
                // The first encoding that has the character wins; encodingTable must hold at least
                // Encoding.pdfname.length entries.
                for (fe = 0; fe < Encoding.pdfname.length; fe++) {
                    en = fontmetric.encodingTable[fe];
                    if (en == null) continue;
                    c = en.getCode(ch);
                    if (c != 0) break;
                }
                // A character that no encoding contains is written as a space, but the original
                // character is still marked as used.
                if (fe >= Encoding.pdfname.length || c == 0) c = ' ';
                else {
                    // write buffer to stream before encoding switched
                    flushTextBuffer();
                    if (en != null && fe != fontEncoding) {
                        // The new encoding stays in force for the rest of this line and for later
                        // lines until selectFont resets it.
                        fontSpecified = false;
                        fontEncoding = fe;
                        enc = en;
                    }
                }
            }
            txt[itxt++] = c;
            // mark the character as recorded
            curFont.used.markGlyph(ch);
        }

        // write buffer to stream
        flushTextBuffer();
    }

    /**
     * Write text-line to the output stream. The text is output as
     * multi-byte string in Unicode.
     */
    protected void processMultiByteTextUnicode(String txline) {

        // Two bytes per character, high byte first: U+00E9 becomes 0x00, 0xE9.
        if (txt.length < 2*txline.length()) txt = new char[2*txline.length()];

        // process characters
        for (int i = 0; i < txline.length(); i++) {
            char ch = txline.charAt(i);
            char c = ch;
            txt[itxt++] = (char)((c >> 8) & 0xff);
            txt[itxt++] = (char)(c & 0xff);
            // mark the character as recorded
            curFont.used.markGlyph(ch);
        }

        // write buffer to stream
        flushTextBuffer();
    }

    /**
     * Write text-line to the output stream. The text is output as
     * multi-byte string in CID encoding.
     */
    protected void processMultiByteTextCID(String txline) {

        if (txt.length < 2*txline.length()) txt = new char[2*txline.length()];

        AFM  fontmetric = curFont.metric;

        // process characters
        for (int i = 0; i < txline.length(); i++) {
            char ch = txline.charAt(i);
            AFM.CharMetrics data = (AFM.CharMetrics)fontmetric.uniTable.get(ch);
            char c;
            // A character missing from uniTable is written as CID 0 and is not marked as used.
            if (data == null) {
                c = (char)0;
            } else {
                c = (char)data.c;
                // mark the character as recorded
                curFont.used.markGlyph(ch);
            }
            // A CID of 0x0123 becomes the bytes 0x01, 0x23.
            txt[itxt++] = (char)((c >> 8) & 0xff);
            txt[itxt++] = (char)(c & 0xff);
        }

        // write buffer to stream
        flushTextBuffer();
    }
}
