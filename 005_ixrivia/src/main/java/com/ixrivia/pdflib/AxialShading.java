/*
 * Writes a PDF type 2 (axial) shading for a linear gradient, using the gradient's start and end
 * points as the axis. Color along the axis comes from a stitching FunctionType3 that is created
 * while the shading content is written. writeSubObjects relies on that function already existing,
 * so it must run after writeShadingContent.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;

public class AxialShading extends PDFShading {
    FunctionType3 function;

    AxialShading(IndirectObject id, Gradient g) {
        super(id, g);
    }

    @Override
    String getShadingType() {
        return "2";
    }
    
    @Override
    void writeShadingContent(PDFOutputStream pdf) {
        Gradient.LinearGradient g = (Gradient.LinearGradient)gradient;
	pdf.print("/Coords [");
        pdf.print("" + g.xbeg + " " + g.ybeg + " " +
                    g.xend + " " + g.yend);
        pdf.println("]");
        pdf.println("/Domain [0 1]");
        function = new FunctionType3(pdf.getNextID(), colorComponents);
        pdf.println("/Function " + function.getID().toStringR());
        pdf.println("/Extend [true true]");
    }

    @Override
    void writeSubObjects(PDFOutputStream pdf) {
	setFunctionType3Intervals(pdf, function);
        function.write(pdf);
    }
}
