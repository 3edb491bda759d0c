/*
 * Writes the shared part of a font file stream dictionary, giving /Length and /Length1 as
 * references to two objects reserved while writing, and later writes those objects with the length
 * and length1 values held at that time; writeBaseData must run before writeSubObjects, which needs
 * the reserved ids.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

public abstract class PDFFontFile extends PDFObject {
    FontDescriptor descriptor;

    boolean enableSubset;

    IndirectObject length_id, length1_id;

    int length, length1;

    public abstract String pdfFontType();

    PDFFontFile(IndirectObject id, FontDescriptor fontDescriptor, boolean subset) {
        super(id);
        descriptor = fontDescriptor;
        enableSubset = subset;
    }

    public void writeBaseData(PDFOutputStream out) {
        length_id = new IndirectObject(out.lastObjectNumber++);
        length1_id = new IndirectObject(out.lastObjectNumber++);
        out.println("/Length " + length_id.toStringR());
        out.println("/Length1 " + length1_id.toStringR());
        if (out.compression) {
            out.println("/Filter /FlateDecode");
        }
    }

    public void writeSubObjects(PDFOutputStream out) {
        out.printLength(length_id, length);
        out.printLength(length1_id, length1);
    }
}
