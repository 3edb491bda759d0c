/*
 * Builds a luminosity soft-mask dictionary whose group is a vector image rendered from a graphic
 * group. setContent must run before writeBody or writeSubObjects, because both read the image it
 * creates. writeBody refers to that image by reference, and writeSubObjects writes the image
 * itself.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.ImageTree;

public class SMask extends PDFObject {
    PDFImage content = null;

    SMask(IndirectObject id) {
	super(id);
    }

    String getType() { return "Mask"; }

    void writeBody(PDFOutputStream pos) {
       pos.println("/S /Luminosity");
       pos.println("/G " + content.getID().toStringR());
    }

    void setContent(IndirectObject indObj , GraphicGroup content, double[] bbox) throws UnregisteredMIMETypeException {
        // The bbox array is read as x0, y0, x1, y1, and width and height are the differences. For
        // example, [10, 20, 110, 70] gives a 100 by 50 tree placed at (10, 20).
        ImageTree tree = new ImageTree(bbox[0], bbox[1],
                                     bbox[2] - bbox[0], bbox[3] - bbox[1]);
        tree.root = (GraphicGroup)content.clone();
        PDFImage.SubTreeVectorImage pattImage = new PDFImage.SubTreeVectorImage(tree);
        pattImage.supportsVectorRendering = true;
        this.content = new PDFImage(indObj, pattImage);
        this.content.isSoftMask = true;
        this.content.colorSpace = new ColorSpace((short) 4);
    }

    void writeSubObjects(PDFOutputStream pos) {
        content.write(pos);
    }
}
