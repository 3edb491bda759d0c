package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

/**
 * A Type0 composite font with Identity-H encoding, mapped through a single descendant CID font.
 */
public
class TTFont extends PDFFont {
    int encoding;
    /**
     * A subobject containing a CMap with suggested conversion to Unicode
     * for the glyphs in this font. Null if the font is not embedded
     * and its metric describes a CID font.
     */
    private CMap cmap;
    T0DescendantFont t0DescendantFont;

    TTFont(IndirectObject id, FontDescriptor fd, int e) {
	super(id, fd);
	encoding = e;
	if (enableSubset && fd.record.subset && fd.record.embed) subsetName();
    }
    String getSubType() {
	return "Type0";
    }

    void writeAddInfo(PDFOutputStream out) {
	String encoding = "Identity-H";
	// Object numbers are reserved in this order: descendant font first, then ToUnicode CMap. Both
	// objects are written in writeSubObjects.
	t0DescendantFont = new T0DescendantFont(new IndirectObject(out.lastObjectNumber++), descriptor, enableSubset);
	out.println("/Encoding/"+encoding);
	out.println("/DescendantFonts ["+t0DescendantFont.getID().toStringR()+"]");

	// The ToUnicode map is left out only for a non-embedded font whose metric is a CID font.
	if ( ! descriptor.record.embed &&
	     descriptor.record.getMetric().isCIDFont) cmap=null;
	else
	{
		cmap = new CMap(new IndirectObject(out.lastObjectNumber++),
			 descriptor, null, enableSubset);
		out.println("/ToUnicode "+cmap.getID().toStringR());
	}
    }
    void writeSubObjects(PDFOutputStream out) {
	if (cmap != null) cmap.write(out);
	t0DescendantFont.write(out);
    }
}
