/*
 * Embeds a Type 1 font program as a FontFile stream, optionally subset to the used glyphs.
 * writeBody reserves two object numbers and writes Length2 and Length3 as indirect references,
 * because their values are known only after the stream is written. writeTail then writes the head,
 * body and tail and records their sizes. writeSubObjects writes those sizes into the reserved
 * objects, so calls must run in that order.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.PFxFont;
import com.ixrivia.util.SeekableInput;

public
class T1FontFile extends PDFFontFile {
    int length2;
    IndirectObject length2_id;
    int length3;
    IndirectObject length3_id;
    T1FontFile(IndirectObject id, FontDescriptor fd, boolean es) {
	super(id, fd, es);
    }
    public String pdfFontType() {
	return "FontFile";
    }


    void writeBody(PDFOutputStream out) {
	writeBaseData(out);
	length2_id = new IndirectObject(out.lastObjectNumber++);
	length3_id = new IndirectObject(out.lastObjectNumber++);
	out.println("/Length2 "+length2_id.toStringR());
	out.println("/Length3 "+length3_id.toStringR());
    }


    void writeTail(PDFOutputStream out) {
		out.println(">>");
		out.println("stream");
		int soffset = out.size();
		out.startStream();
		try {
			SeekableInput raf = descriptor.record.openSeekableFontStream();
			try {
			PFxFont ff = new PFxFont(raf);
			if (enableSubset && descriptor.record.subset) {
				Metric mtx = descriptor.record.getMetric();
				ff.newSubset();
				// Scans every 16-bit code; each used code that has metrics adds its glyph name,
				// using the first encoding in the table.
				for (int k=0; k<65536; k++) {
				if (descriptor.used.checkGlyph((char)k)) {
					CharMetrics cm = mtx.ucm((char)k);
					if (cm != null) ff.addGlyph(cm.n, (Encoding) descriptor.encodingTable.get(0));
				}
				}
				ff.endSubset();
			}
			out.print(ff.head); length1 = ff.head.length();
			if (enableSubset && descriptor.record.subset) {
				out.print(ff.subsetbody); length2 = ff.subsetbody.length;
			} else {
				out.print(ff.body);	length2 = ff.body.length;
			}
			out.println(ff.tail); length3 = ff.tail.length();
			} finally {
			raf.close();
			}
		} catch (Exception e) {
			out.exception("Cannot output subset for Type 1 font '"+descriptor.record.fontfile+"', the font is broken", e);
		}
		out.finishStream();

		// The stream length counts the bytes written from just after the stream keyword through
		// finishStream.
		length=out.size()-soffset;
		out.println("endstream");
		out.println("endobj");
	}




   public void writeSubObjects(PDFOutputStream out) {
	super.writeSubObjects(out);
	out.printLength(length2_id, length2);
	out.printLength(length3_id, length3);
    }
}
