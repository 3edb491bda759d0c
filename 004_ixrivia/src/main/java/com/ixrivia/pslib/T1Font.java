/*
 * Embeds a Type 1 font from its PFA/PFB file into the PostScript output as the clear-text head,
 * the body in hex, and the tail. For a subset font, only glyphs that are marked used and have
 * metrics are kept, added by name against the first encoding.
 */
package com.ixrivia.pslib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.PFxFont;
import com.ixrivia.util.SeekableInput;

import java.io.IOException;

public class T1Font {
    FontDescriptor fdesc;

    public T1Font(FontDescriptor fd) {
        this.fdesc = fd;
    }

    public void write(PSOutputStream out) {
        // Without a font file, an error is reported and nothing is written.
        if (fdesc.record.fontfile == null) {
            out.doc.errorHandler.error("No PFA/PFB file found for font "
                                       + fdesc.record.getMetric().fontName);
            return;
        }

        try {
            SeekableInput raf = fdesc.record.openSeekableFontStream();
            try {
                PFxFont ff = new PFxFont(raf);
                if (fdesc.record.subset) {
                    Metric mtx = fdesc.record.getMetric();
                    ff.newSubset();
                    // Every 16-bit character code is checked against the used set; characters
                    // without metrics are left out.
                    for (int k = 0; k < 65536; k++) {
                        if (fdesc.used.checkGlyph((char)k)) {
                            CharMetrics cm = mtx.ucm((char)k);
                            if (cm != null) {
                                ff.addGlyph(cm.n, (Encoding)fdesc.encodingTable
                                    .get(0));
                            }
                        }
                    }
                    ff.endSubset();
                }
                out.print(ff.head);
                if (fdesc.record.subset)
                    out.writeHexArray(ff.subsetbody); // body
                else
                    out.writeHexArray(ff.body); // body
                out.println("\n" + ff.tail); // tail
            }
            finally {
                raf.close();
            }
        }
        catch (IOException e) {
            // Read failures are reported rather than thrown, so any output written before the
            // failure stays in the stream.
            out.doc.errorHandler.exception("Cannot read font file '"
                                           + fdesc.record.fontfile + "'", e);
        }
    }
}
