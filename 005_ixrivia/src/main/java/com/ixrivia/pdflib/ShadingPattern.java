/*
 * Writes a type 2 shading pattern. When the pattern content is written, a shading object is
 * created from the gradient paint server under the next free object ID. The pattern dictionary
 * references that object, and it is written out later as a sub-object.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;

/**
 * PDF shading patterns implementation class
 */
public class ShadingPattern extends PDFPattern {
    PDFShading shading = null;

    ShadingPattern(IndirectObject id, Gradient paintServer) {
        super(id, paintServer);
    }

    String getPatternType() { return "2"; }

    void writePatternContent(PDFOutputStream pos) {
        // Linear gradients become an axial shading and radial gradients become a radial shading.
        if (paintServer instanceof Gradient.LinearGradient) {
            shading = new AxialShading(pos.getNextID(), (Gradient)paintServer);
        } else if (paintServer instanceof Gradient.RadialGradient) {
            shading = new RadialShading(pos.getNextID(), (Gradient)paintServer);
        }

        pos.println("/Shading " + shading.getID().toStringR());
    }

    /**
     * Relies on writePatternContent having run first, because that is the only place shading is
     * assigned.
     */
    void writeSubObjects(PDFOutputStream pos) {
	shading.write(pos);
    }
}
