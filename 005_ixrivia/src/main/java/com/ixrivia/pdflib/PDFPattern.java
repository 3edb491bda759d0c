/*
 * Base for PDF pattern dictionaries built from a paint server. writeBody writes the type entries,
 * lets the subclass add its content through writePatternContent, then appends the paint server's
 * matrix.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.PaintServer;

/**
 * PDF pattern object.
 */

public abstract class PDFPattern extends PDFObject
{

    final PaintServer paintServer;

    PDFPattern(IndirectObject id, PaintServer paintServer)
    {
        super(id);
        this.paintServer = paintServer;
    }

    abstract String getPatternType();

    void writeBody(PDFOutputStream pw)
    {
        pw.println("/Type /Pattern");
        pw.println("/PatternType " + getPatternType());

        writePatternContent(pw);

        pw.print("/Matrix [");
        double[] m = paintServer.matrix;
        // Elements are formatted by pdf_float and separated by spaces, so a six-element matrix
        // gives "/Matrix [a b c d e f]".
        for (int i = 0; i < m.length; i++)
        {
            pw.print(PDFOutputStream.pdf_float(m[i]));
            if (i < m.length - 1)
                pw.print(" ");
        }
        pw.println("]");
    }

    abstract void writePatternContent(PDFOutputStream pw);
    abstract void writeSubObjects(PDFOutputStream pw);
}
