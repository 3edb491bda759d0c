/*
 * Gives each font and encoding pair a resource name and an object id, and writes the font objects.
 * Entries are keyed by the metric font name joined to the encoding with "+". Writing sorts those
 * keys, parses the encoding back out of each key, and picks a font writer from the descriptor's
 * datatype.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

public class Fonts {
    /**
     * Starts at -1 so the first font added is named "F0".
     */
    int fontsCount = -1;
    Hashtable fontsName = new Hashtable();
    Hashtable fontsOID = new Hashtable();
    Hashtable fontsDesc = new Hashtable();
    /**
     * Passed to the T1Font and TTFont writers only; the OneByteTTFont path does not read it.
     */
    boolean enableFontsSubset = true;

    Fonts() {
    }

    public void setEnableFontsSubset(boolean enable) {
        this.enableFontsSubset = enable;
    }

    public boolean getEnableFontsSubset() {
        return this.enableFontsSubset;
    }

    void addFont(FontDescriptor fd, int encoding, IndirectObject oid) {
        fontsCount++;
        // A font named "Foo" with encoding 3 is keyed "Foo+3". The same descriptor with another
        // encoding gets its own name and object.
        String nn = (((fd.record).getMetric()).fontName + "+" + encoding);
        fontsName.put(nn, "F" + fontsCount);
        fontsOID.put(nn, oid);
        fontsDesc.put(nn, fd);
    }

    String getPDFFontName(FontDescriptor fd, int encoding) {
        return (String) fontsName.get(((fd.record).getMetric()).fontName + "+" + encoding);
    }

    IndirectObject getFontOID(FontDescriptor fd, int encoding) {
        return (IndirectObject) fontsOID.get(((fd.record).getMetric()).fontName + "+" + encoding);
    }

    void write(PDFOutputStream out) {
        write(out, null);
    }

    void write(PDFOutputStream out, Hashtable usedGlyphs) {
        // Insertion sort of the font keys so fonts are written in a stable order
        Array flist = new Array();
        Enumeration ef = fontsName.keys();
        int idx = 0;
        while (ef.hasMoreElements()) {
            Object fobj = ef.nextElement();
            int inspos = 0;
            // Finds the first sorted key that compares greater than the new one. With [A+1, C+1]
            // already placed, B+1 stops at position 1, and the next loop shifts C+1 up to position
            // 2.
            for (inspos = 0; inspos < idx; inspos++) {
                if (((String) (flist.get(inspos))).compareTo((String) fobj) > 0)
                    break;
            }
            for (int j = idx; j > inspos; j--) {
                flist.put(j, flist.get(j - 1));
            }
            flist.put(inspos, fobj);
            idx++;
        }

        for (int j = 0; j < flist.length(); j++) {
            String key = (String) flist.get(j);
            // The encoding is read after the last "+", so a font name that itself contains "+"
            // still parses: "X+Y+2" yields 2.
            int enc = new Integer(key.substring(key.lastIndexOf("+") + 1));
            FontDescriptor fd = (FontDescriptor) fontsDesc.get(key);
            // Datatypes 1 and 3 use T1Font, 4 uses TTFont, and 2 uses TTFont when embedded or
            // OneByteTTFont when not. Any other value writes nothing for that key.
            if ((fd.record).datatype == 1) {
                T1Font f = new T1Font((IndirectObject) fontsOID.get(key), fd, enc);
                f.setEnableSubset(this.enableFontsSubset);
                f.write(out);
            } else if ((fd.record).datatype == 2) {
                if (!(fd.record).embed) {
                    OneByteTTFont f = new OneByteTTFont((IndirectObject) fontsOID.get(key), fd, enc);
                    f.write(out);
                    if (fd.hasUnmappedChars) {
                        out.warning("Some characters from '" +
                                fd.record.getMetric().fullName +
                                "' font cannot be represented if the font is unembedded.");
                        // Clearing the flag means a descriptor used under several encodings
                        // triggers the warning only for the first key that reaches this point.
                        fd.hasUnmappedChars = false;
                    }
                } else {
                    TTFont f = new TTFont((IndirectObject) fontsOID.get(key), fd, enc);
                    f.setEnableSubset(this.enableFontsSubset);
                    f.write(out);
                }
            } else if ((fd.record).datatype == 3) {
                T1Font f = new T1Font((IndirectObject) fontsOID.get(key), fd, enc);
                f.setEnableSubset(this.enableFontsSubset);
                f.write(out);
            } else if ((fd.record).datatype == 4) {
                TTFont f = new TTFont((IndirectObject) fontsOID.get(key), fd, enc);
                f.setEnableSubset(this.enableFontsSubset);
                f.write(out);
            }
        }
    }
}
