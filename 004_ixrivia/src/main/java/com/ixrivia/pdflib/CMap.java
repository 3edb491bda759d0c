/*
 * Writes a stream object holding a CMap that maps the font's codes (two-byte glyph ids for CID
 * fonts, single bytes otherwise) to Unicode text. The stream length is not known when the
 * dictionary is printed, so writeBody reserves a fresh object number for /Length. writeTail then
 * writes the stream and measures its size. writeSubObjects prints that measured length as its own
 * object. The calls must come in that order, because length stays 0 until writeTail has run.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.util.UnicodeData;

public
class CMap extends PDFObject {
    
    /** Length of the generated stream. */
    int length;
    /** Object ID for the length of the generated stream. */
    IndirectObject length_id;

    /** The font descriptor object. */
    FontDescriptor descriptor;
    /** The external encoding. */
    Encoding encoding;
    /** true if font subsetting is enabled. */
    boolean enableSubset;
    
    CMap(
        IndirectObject id, 
        FontDescriptor fd, Encoding enc, boolean es) 
    {
        super(id);
        this.descriptor = fd;
        this.encoding = enc;
        this.enableSubset = es;
    }

    /**
     * Common procedure for writing CMap body.
     */
    void writeBody(PDFOutputStream out) {
        // Takes the next object number from the output stream so the dictionary can refer to a
        // length whose value is printed later by writeSubObjects.
        length_id = new IndirectObject(out.lastObjectNumber++);
        out.println("/Length "+length_id.toStringR());
        if(out.compression)
            out.println("/Filter /FlateDecode");
    }

    void writeTail(PDFOutputStream out) {
        out.println(">>");
        out.println("stream");
        // The offset is taken after the "stream" line, so the measured length covers only the
        // (possibly Flate-compressed) data and not the keywords around it.
        int soffset = out.size();
            out.startStream();
            writeCMap(out);
            out.finishStream();
            length = out.size() - soffset;
        out.println("endstream");
        out.println("endobj");
    }

    void writeSubObjects(PDFOutputStream out) {
        out.printLength(length_id, length);
    }

    void writeCMap(PDFOutputStream out) {
        out.println(
            "%!PS-Adobe-3.0 Resource-CMap\n" +
            "/CIDInit /ProcSet findresource begin\n" +
            "12 dict begin\n" +
            "begincmap\n" +
            "/CIDSystemInfo\n" +
            "<< /Registry (Adobe)\n" +
            "/Ordering (UCS)\n" +
            "/Supplement 0\n" +
            ">> def\n" +
            "/CMapName /AdHoc-UCS def\n" +
            "/CMapType 2 def"
        );
        Metric mtx = descriptor.record.getMetric();
        int max_glyph = 0, idx = 0;
        int num_used_glyphs = 0;
        int[] ucodes = null;
        // For CID fonts, ucodes is indexed by glyph id cm.c and holds a Unicode value; 0 marks an
        // unmapped slot, which is why the scan starts at 1. Each glyph id must be below 65536 or
        // the array index throws.
        if (mtx.isCIDFont) {
            ucodes = new int[65536];
            for(int i=0; i<ucodes.length; i++)
                ucodes[i] = 0;
            CharMetrics cm = null;
            for(int i=1; i<65536; i++) {
                cm = (CharMetrics)mtx.uniTable.get((char)i);
                if ( cm != null) {
                    // With subsetting on, only code points recorded in descriptor.used are mapped.
                    // The ucodes check keeps the lowest code point for a glyph reached by several
                    // code points.
                    if( (!enableSubset || i <= 0 ||
                            descriptor.used.checkGlyph((char)i)) && ucodes[cm.c] == 0
                            ) {
                        ucodes[cm.c] = i;
                        num_used_glyphs++;
                        if(max_glyph < cm.c)
                            max_glyph = cm.c;
                    }
                }
            }
            out.println("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange");
        } else {
            // Simple fonts are indexed by the byte code from the external encoding, where -1 means
            // not encodable. max_glyph is fixed at 255 because every code fits in one byte.
            ucodes = new int[256];
            for(int i=0; i<ucodes.length; i++)
                ucodes[i] = 0;
            max_glyph = 255;
            for(int i=1; i<65536; i++) {
                int c;
                if ( (c = encoding.getCode((char)i)) != -1 ) {
                    if( (!enableSubset ||
                            descriptor.used.checkGlyph((char)i)) && ucodes[c] == 0
                            ) {
                        ucodes[c] = i;
                        num_used_glyphs++;
                    }
                }
            }
            out.println("1 begincodespacerange\n<00> <FF>\nendcodespacerange");
        }
        // Entries go out in bfchar blocks of at most 100. For example, 250 mapped codes give
        // blocks of 100, 100 and 50. Each block's count is subtracted up front, and the inner loop
        // stops once it has printed that many nonzero slots, so every header matches its entries.
        while (idx <= max_glyph && num_used_glyphs > 0) {
            int batch_size = (num_used_glyphs < 100) ? num_used_glyphs : 100;
            num_used_glyphs -= batch_size;
            out.println(""+batch_size+" beginbfchar");
            for(; batch_size>0 && idx <= max_glyph; idx++) {
                if(ucodes[idx] != 0) {
                    out.print("<"+
                        (mtx.isCIDFont ? fourHexDigits(idx) : twoHexDigits(idx)) 
                        +"> <");
                    // Ligature code points are expanded to the sequence of UTF-16 units from
                    // UnicodeData.LIGATURES, so one glyph can map to several characters.
                    char[] ucs =
                        (char[])UnicodeData.LIGATURES.get((char)ucodes[idx]);
                    if ( ucs != null ) {
                        for(int n = 0; n < ucs.length; n++)
                            out.print(fourHexDigits(ucs[n]));
                    } else {
                        out.print(fourHexDigits(ucodes[idx]));
                    }
                    out.println(">");
                    batch_size--;
                }
            }
            out.println("endbfchar");
        }
        out.println(
            "endcmap\n" +
            "CMapName currentdict /CMap defineresource pop\n" +
            "end\n" +
            "end"
        );
    }
    
    /**
     * Left-pads the lowercase hex with zeros, so 0x41 becomes "0041". The value must fit in four
     * hex digits, or substring gets a negative end and throws.
     */
    String fourHexDigits(int c) {
        String s = Integer.toHexString(c);
        s = ("0000".substring(0,4-s.length()))+s;
        return s;
    }

    /**
     * Same padding to two digits: 10 gives "a" and then "0a". Values above 0xFF make substring
     * throw.
     */
    String twoHexDigits(int c) {
        String s = Integer.toHexString(c);
        s = ("00".substring(0,2-s.length()))+s;
        return s;
    }

}
