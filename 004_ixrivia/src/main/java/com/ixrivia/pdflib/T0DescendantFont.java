/*
 * Writes a CID descendant font dictionary for a Type0 font. writeAddInfo emits the CIDSystemInfo,
 * creates the font descriptor under a fresh object number, references it and writes the /W width
 * array built by writeTTFWidths. writeSubObjects then writes that descriptor, so writeAddInfo must
 * run first or pdfFontDescriptor is still null.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.TTMetric;
import com.ixrivia.util.Array;
import com.ixrivia.util.UnicodeTable;

public
class T0DescendantFont extends PDFFont {
    PDFFontDescriptor pdfFontDescriptor;

    T0DescendantFont(IndirectObject id, FontDescriptor fd, boolean e) {
	super(id, fd);
	enableSubset = e;
	// The subset name prefix is added only when subsetting is enabled and the font record is
	// marked both subset and embedded.
	if (enableSubset && fd.record.subset && fd.record.embed) subsetName();
    }
    String getSubType() {
	// Fonts with CFF outlines become CIDFontType0; all others become CIDFontType2.
	if (descriptor.record.getMetric().isCFF) return "CIDFontType0"; else return "CIDFontType2";
    }
    void writeAddInfo(PDFOutputStream out) {
	FontRecord rec = descriptor.record;
	String registry = "Adobe";
	String ordering = "";
	String supplement = "0";
	Metric mtx = rec.getMetric();
	// If reading the CFF data throws, the error is reported and the defaults Adobe, empty ordering
	// and supplement 0 are written.
	if (mtx.isCFF) {
	    try {
		registry   = ((TTMetric)mtx).getCFFMetric().registry;
		ordering   = ((TTMetric)mtx).getCFFMetric().ordering;
		supplement = String.valueOf(((TTMetric)mtx).getCFFMetric().supplement);
	    } catch (Exception e) { out.exception("Cannot extract CFF data; ",e); }
	}
	out.println( "/CIDSystemInfo <<" );
	out.println( "/Registry (" + registry + ")" );
	out.println( "/Ordering (" + ordering + ")" );
	out.println( "/Supplement " + supplement+" >>" );

	// This takes the next object number from the stream's counter; the descriptor object itself is
	// written later by writeSubObjects.
	pdfFontDescriptor =
	    new PDFFontDescriptor( new IndirectObject(out.lastObjectNumber++),
				   descriptor,
				   subsetName+rec.getMetric().fontName,
				   make_fontflags(),
				   enableSubset);

	out.println("/FontDescriptor "+pdfFontDescriptor.getID().toStringR());
	writeTTFWidths(out);

	if (!mtx.isCFF && rec.embed && out.doc.hasPDFA()) {
	    // include explicit CIDToGIDMap in a PDF/A document
	    out.println("/CIDToGIDMap /Identity");
	}
    }
    void writeSubObjects(PDFOutputStream out) {
	pdfFontDescriptor.write(out);
    }
    void writeTTFWidths(PDFOutputStream out) {
	Metric mtx = descriptor.record.getMetric();
	// Collects the widths of the glyphs marked as used, plus the missing glyph, keyed by character
	// code.
	UnicodeTable widthTable = new UnicodeTable();
	if (mtx.missingGlyph != null)
	    widthTable.put((char)mtx.missingGlyph.c, new Double(mtx.missingGlyph.wx));
	for (int hi=0; hi<256; hi++) {
	    Array r = (Array) mtx.uniTable.ranges.get(hi);
	    if (r == null) continue;
	    for (int lo=0; lo<256; lo++) {
		CharMetrics cm = (CharMetrics) r.get(lo);
		if (cm != null && descriptor.used.checkGlyph((char)(hi<<8|lo)))
		    widthTable.put((char)cm.c, new Double(cm.wx));
	    }
	}
	out.println( "/W [" );
	// open is true while a bracketed run is in progress; a missing code or an empty block of 256
	// codes closes it. For example, widths for 65, 66 and 67 with no 68 give 65[w w w].
	boolean open = false;
	for (int hi=0; hi<256; hi++) {
	    Array r = (Array) widthTable.ranges.get(hi);
	    if (r == null) {
		if (open) { out.print("]"); open = false; }
		continue;
	    }
	    for (int lo=0; lo<256; lo++) {
		Double w = (Double) r.get(lo);
		if (w == null) {
		    if (open) { out.print("]"); open = false; }
		    continue;
		}
		if (open) {
		    out.print(" "+PDFOutputStream.pdf_float(w.doubleValue()));
		} else {
		    out.print(""+(hi<<8|lo)+"["+w);
		    open = true;
		}
	    }
	}
	if (open) out.print("]");
	out.println("\n]");
    }
}
