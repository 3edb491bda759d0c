/*
 * Writes a type 3 radial shading colored by a stitching function. The function's id is reserved
 * while the body is written, and its intervals are filled in and written afterward in
 * writeSubObjects, so writeBody must run first.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;

/**
 * PDF radial shading object.
 */

public class RadialShading extends PDFShading
{
    FunctionType3 function;

    RadialShading(IndirectObject id, Gradient gradient)
    {
        super(id, gradient);
    }

    String getShadingType()
    {
        return "3";
    }

    void writeShadingContent(PDFOutputStream pw)
    {
        Gradient.RadialGradient rg = (Gradient.RadialGradient)gradient;
        pw.print("/Coords [");
        pw.print("" + rg.xbeg + " " + rg.ybeg + " " + rg.rbeg + " " + rg.xend + " " + rg.yend + " " + rg.rend);
        pw.println("]");
        pw.println("/Domain [0 1]");
        function = new FunctionType3(pw.getNextID(), colorComponents);
        pw.println("/Function " + function.getID().toStringR());
        // The shading extends past the end circle only, not before the start circle.
        pw.println("/Extend [false true]");
    }

    void writeSubObjects(PDFOutputStream pw)
    {
        setFunctionType3Intervals(pw, function);
        function.write(pw);
    }

}
