/*
 * Writes a text note annotation: the icon name only if not the default 6, Open only when true, and
 * an empty Contents when none is set.
 */
package com.ixrivia.pdflib;

class TextAnnot extends Annot {
    int icon = 6;
    String contents = "";
    String title = "";

    boolean open = false;

    TextAnnot(IndirectObject id, float x1, float y1, float x2, float y2) {
	super(id, x1, y1, x2, y2);
    }
    String getSubType() {
	return "Text";
    }
    void writeAnnotBody(PDFOutputStream out) {
	if (icon != 6) out.println("/Name /"+icon_names[icon]+"\n");
	if (open) out.println("/Open true\n");
	out.println("/Contents ");
	if (contents != null) {
	    out.print_annotation(contents);
	    out.println("\n");
	} else out.println("()");
	if (title != null) {
	    out.println("/T "); out.print_annotation(title); out.println();
	}
    }
     void writeSubObjects(PDFOutputStream out) {}
}
