/*
 * Embeds a TrueType font program as a FontFile2 stream. With subsetting, it builds a new font from
 * only the glyphs of used codes that have metrics. Otherwise it copies the font file unchanged in
 * 8192-byte chunks. Either way length1 counts the program bytes, and length counts the bytes
 * written into the stream.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.util.SeekableInput;

import java.io.InputStream;

public
class TTFontFile extends PDFFontFile {
    TTFontFile(IndirectObject id, FontDescriptor fd, boolean es) {
	super(id, fd, es);
    }
    public String pdfFontType() {
	return "FontFile2";
    }


    /**
     * Only the base dictionary entries are written; a TrueType program needs no Length2 or
     * Length3.
     */
    void writeBody(PDFOutputStream out) {
	writeBaseData(out);

    }
    void writeTail(PDFOutputStream out) {

		out.println(">>");
		out.println("stream");
		int soffset = out.size();
		out.startStream();

		try {
			if (enableSubset && descriptor.record.subset) {
				Metric mtx = descriptor.record.getMetric();
				SeekableInput raf = descriptor.record.openSeekableFontStream();
				try {
				com.ixrivia.fonts.TTFont ff =
				new com.ixrivia.fonts.TTFont( raf, descriptor.record.subfont );
				for (int k=0; k<65536; k++) {
					if (descriptor.used.checkGlyph((char)k)) {
						CharMetrics cm = (CharMetrics) mtx.uniTable.get((char)k);
						if (cm != null) ff.addGlyph(cm.c);
					}
				}
				byte[] fontdata = ff.createSubset();
				length1 = fontdata.length;
				out.print(fontdata);
				} finally {
				raf.close();
				}
			} else {
				InputStream fin = descriptor.record.openFontStream();
				try {
				byte[] buf = new byte[8192]; int k;
					while ((k=fin.read(buf)) != -1) {
						length1 += k;
						out.print(buf, 0, k);
					}
				} finally {
					fin.close();
				}
			  }
		} catch (Exception e) {
			out.exception("Cannot output subset for True Type font '"+descriptor.record.fontfile+"'", e);
		}
		out.finishStream();

		length=out.size()-soffset;
		out.println("endstream");
		out.println("endobj");
	}

}
