package com.ixrivia.pdflib;

import com.ixrivia.graphics.PDFIcons;

/**
 * An annotation of a page: the entries every kind shares (rectangle, border colour, structure
 * parent). A subclass gives its subtype and writes its own entries.
 */
public abstract class Annot extends PDFObject {

    /** Names of the standard icons. */
    static String[] icon_names = PDFIcons.icon_names;

    /** Lower-left x, lower-left y, upper-right x, upper-right y. */
    float[] rect;

    /** Key in the parent tree, or -1 when the annotation has no structure parent. */
    int struct_parent = -1;

    /** Border colour; a negative red component writes no /C. */
    float border_red = -1, border_green = -1, border_blue = -1;

    /** Annotation flags; a form field takes them from the field it is made from. */
    int annot_properties;

    /** Border width and style (an index into border_style_names; 1 is dashed) with its dash and gap. */
    float border_width;
    int border_style;
    static String[] border_style_names = {"S", "D", "B", "I", "U"};
    float border_dash1, border_dash2;

    Annot(IndirectObject id, float x1, float y1, float x2, float y2) {
        super(id);
        rect = new float[] {x1, y1, x2, y2};
    }

    abstract String getSubType();

    abstract void writeAnnotBody(PDFOutputStream out);

    void writeBody(PDFOutputStream out) {
        out.println("/Subtype/" + getSubType());
        out.println("/Rect [" + PDFOutputStream.pdf_float(rect[0]) + " " + PDFOutputStream.pdf_float(rect[1]) + " "
                    + PDFOutputStream.pdf_float(rect[2]) + " " + PDFOutputStream.pdf_float(rect[3]) + "]");
        // No visible border: viewers would otherwise draw one around every link.
        out.println("/Border [0 0 0]");
        if (border_red >= 0) {
            out.println("/C [" + PDFOutputStream.pdf_float(border_red) + " " + PDFOutputStream.pdf_float(border_green)
                        + " " + PDFOutputStream.pdf_float(border_blue) + "]");
        }
        if (struct_parent != -1) {
            out.println("/StructParent " + struct_parent);
        }
        writeAnnotBody(out);
    }

    int getStructParent() {
        return struct_parent;
    }

    void setStructParent(int key) {
        struct_parent = key;
    }

    float[] getColor() {
        return new float[] {border_red, border_green, border_blue};
    }
}
