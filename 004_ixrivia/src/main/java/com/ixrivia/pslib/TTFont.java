/*
 * Embeds a TrueType font as a Type 42 font dictionary. The dictionary holds FontName, the bounding
 * box, an Encoding array from the first encoding table, CharStrings mapping each used glyph name
 * to its glyph index, and the font data as a /sfnts array of hex strings. The data is either the
 * whole font file copied in chunks or, for a subset, a rebuilt header followed by each table, with
 * glyph data split per glyph. Each string is limited to 65535 bytes, the PostScript string limit.
 */
package com.ixrivia.pslib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.util.Array;
import com.ixrivia.util.SeekableInput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class TTFont {

    FontDescriptor fdesc;

    public TTFont(FontDescriptor fd) {
        this.fdesc = fd;
    }

    public void write(PSOutputStream out) throws IOException {
        Metric mtx = fdesc.record.getMetric();

        out.println("%!PS-TrueTypeFont-65536-65536-1");

        out.println("11 dict begin");
        out.println("/FontName /" + mtx.fontName + " def");
        out.println("/FontType 42 def");
        out.println("/PaintType 0 def");

        float[] bbox = mtx.fontBBox;
        out.println("/FontBBox [" + bbox[0] + " " + bbox[1] + " " + bbox[2]
                    + " " + bbox[3] + "] def");

        out.println("/FontMatrix [1 0 0 1 0 0] def");

        // used_glyph sizes the CharStrings dictionary; vss collects its entries, starting with
        // .notdef at index 0.
        int used_glyph = 0;

        String vss = "/.notdef 0 def\n";

        Array arr = new Array();

        // Only characters that are both used and mapped in the font's Unicode table get a
        // CharStrings entry; for example, "/A 36 def" when glyph A has index 36.
        for (int i = 0; i < 65536; i++) {
            CharMetrics cm = (CharMetrics)mtx.uniTable.get((char)i);
            if (cm != null && fdesc.used.checkGlyph((char)i)) {
                used_glyph++;
                vss = vss + "/" + cm.n + " " + cm.c + " def\n";
                arr.put(cm.c, cm.n);
            }
        }

        Encoding enc = (Encoding)fdesc.encodingTable.get(0);

        // The array spans codes 0 to getLastCode; it is first filled with .notdef, then set per
        // code from the encoding table, with .notdef for empty codes.
        out.println("/Encoding " + (enc.getLastCode() + 1) + " array");
        out.println("0 1 " + enc.getLastCode()
                    + " {1 index exch /.notdef put } for");
        for (int i = 0; i < enc.getLastCode() + 1; i++) {
            out.print("dup " + i + " /"
                      + (enc.table[i] == null ? ".notdef" : enc.table[i].n)
                      + " put\n");
        }
        out.println("def");

        // One extra slot holds the .notdef entry.
        out.println("/CharStrings " + (used_glyph + 1) + " dict dup begin");
        out.print(vss);
        out.println("end readonly def");

        out.print("/sfnts [");

        // Chunks of 32768 bytes stay below the 65535-byte string limit checked in writeSFNTString.
        int chunkSize = 32768;

        try {
            if (!fdesc.record.subset) {
                byte[] buf = new byte[chunkSize];
                int len = 0;
                InputStream fi = fdesc.record.openFontStream();
                try {
                    while ((len = fi.read(buf)) != -1)
                        writeSFNTString(out, buf, 0, len);
                }
                finally {
                    fi.close();
                }
            }
            else {
                SeekableInput raf = fdesc.record.openSeekableFontStream();
                try {
                    com.ixrivia.fonts.TTFont ttf = new com.ixrivia.fonts.TTFont(
                        raf, fdesc.record.subfont);
                    for (int k = 0; k < 65536; k++) {
                        if (fdesc.used.checkGlyph((char)k)) {
                            CharMetrics cm = (CharMetrics)mtx.uniTable
                                .get((char)k);
                            // Characters without metrics are skipped; for the others the glyph
                            // index is what the subset keeps.
                            if (cm != null)
                                ttf.addGlyph(cm.c);
                        }
                    }
                    ttf.createSubsetTables();
                    // should be called explicitly to make
                    // subset ready

                    int size = 0;

                    // outa holds the bytes of the string being built, and size counts bytes
                    // already written as strings, so size plus outa.size() is the current offset
                    // in the rebuilt font.
                    ByteArrayOutputStream outa = new ByteArrayOutputStream();

                    outa.write(ttf.createSubsetHeader());

                    for (Enumeration keys = ttf.tableslist.keys(); keys
                        .hasMoreElements();) {
                        // align table at 4 byte boundary
                        while (((size + outa.size()) & 3) > 0)
                            outa.write(0);

                        // Flushing before each table makes every table begin a new sfnts string,
                        // and the zero padding above lands at the end of the previous string; for
                        // example, 13 bytes so far get 3 zeros, so the next table starts at 16.
                        size += outa.size();
                        writeSFNTString(out, outa.toByteArray());
                        outa = new ByteArrayOutputStream();

                        String key = (String)keys.nextElement();
                        if (key.equals("loca"))
                            outa.write(ttf.loca);
                        else if (key.equals("glyf")) {
                            int len = 0;
                            // Each used glyph, by glyph index, goes into its own string, so
                            // strings break only between glyphs; its length is the gap between its
                            // offset and the next one, and unused glyphs add no bytes.
                            for (int i = 0; i < ttf.numGlyphs; i++) {

                                if (ttf.used.checkGlyph((char)i)) {
                                    len = (int)(ttf.glyphoffsets[i + 1] - ttf.glyphoffsets[i]);
                                    if (outa.size() != 0) {
                                        size += outa.size();
                                        writeSFNTString(out, outa.toByteArray());
                                        outa = new ByteArrayOutputStream();
                                    }
                                    outa.write(ttf.glyphdata,
                                               (int)ttf.glyphoffsets[i], len);
                                }
                                else {
                                    len = 0;
                                }

                            }
                        }
                        else if (key.equals("hmtx"))
                            outa.write(ttf.hmtx);
                        else if (key.equals("vmtx"))
                            outa.write(ttf.vmtx);
                        else
                            // all other tables
                            outa.write((byte[])ttf.tables.get(key));
                    }
                    // The last table is written after the loop with no padding.
                    writeSFNTString(out, outa.toByteArray());
                }
                finally {
                    raf.close();
                }
            }
        }
        catch (IOException e) {
            // Failures, including a string over the limit, are reported; the array is still closed
            // and definefont is still written.
            out.doc.errorHandler.exception("Broken font file '"
                                           + fdesc.record.fontfile + "'.", e);
        }
        out.print("] def\n");

        out.print("FontName currentdict end definefont pop\n");
    }

    private void writeSFNTString(PSOutputStream out, byte[] buf)
        throws IOException {
        writeSFNTString(out, buf, 0, buf.length);
    }

    private void writeSFNTString(PSOutputStream out, byte[] buf, int offset,
                                 int length) throws IOException {
        // PostScript strings hold at most 65535 bytes, so a longer piece stops embedding with an
        // IOException.
        if (length > 65535)
            throw new IOException("Font "
                                  + fdesc.record.getMetric().fontName
                                  + " is unsupported, please report to manufacturer.");
        // Bytes go out as a hex string between < and >, one string per line.
        out.print("<");
        (new ASCIIHEX_Encode(out)).write(buf, offset, length);
        out.print(">\n");
    }

}
