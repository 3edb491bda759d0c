/*
 * Writes a type 1 tiling pattern whose single tile is a vector image of the pattern's content
 * tree, sized to one step. The constructor builds that image, writePatternContent emits the tiling
 * keys, and writeTail finishes the dictionary and paints the tile into the stream. writeTail also
 * sets the image's length ID and form resources before writeSubObjects delegates to the image, so
 * it must run first.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.Pattern;

import java.io.IOException;

public class TilingPattern extends PDFPattern {
    PDFImage content = null;
    double xstep = 0, ystep = 0;

    TilingPattern(IndirectObject id, Pattern tiling_pattern) throws UnregisteredMIMETypeException {
	super(id, tiling_pattern);

	xstep = tiling_pattern.xstep;
	ystep = tiling_pattern.ystep;

	// The tile tree spans from the origin to (xstep, ystep), which matches the /BBox written in
	// writePatternContent.
	ImageTree tree = new ImageTree(0, 0, xstep, ystep);
	tree.root = tiling_pattern.content;
        PDFImage.SubTreeVectorImage pattImage = new PDFImage.SubTreeVectorImage(tree);
        pattImage.supportsVectorRendering = true;
	// The image shares this pattern's object ID; its graphics are painted into this pattern's own
	// stream by writeTail.
	content = new PDFImage(id, pattImage);
    }

    String getPatternType() { return "1"; }

    void writePatternContent(PDFOutputStream pos) {
	// these keys are specific for tiling patterns
	pos.println("/PaintType 1");
	pos.println("/TilingType 1");
	pos.println("/BBox [0 0 " + PDFOutputStream.pdf_float(xstep) + " "
		    + PDFOutputStream.pdf_float(ystep) + "]");
	pos.println("/XStep " + PDFOutputStream.pdf_float(xstep));
	pos.println("/YStep " + PDFOutputStream.pdf_float(ystep));
    }

    /**
     * Two new IDs are taken. The length ID is written as an indirect reference because the size is
     * known only after painting. The resource ID's dictionary becomes the document's current
     * resources while the tile is painted.
     */
    void writeTail(PDFOutputStream pos) {
	content.length_id = pos.getNextID();
	IndirectObject res_id = pos.getNextID();
	content.formResources = new Resources(res_id);
	pos.doc.currentResources = content.formResources;
	pos.println("/Resources " + res_id.toStringR());
	pos.println("/Length " + content.length_id.toStringR());
	if (pos.compression) pos.println("/Filter /FlateDecode");
	pos.println(">>");
	pos.println("stream");
	try {
	    // Length is the output size after painting minus the size before; for example, 1200 before
	    // and 1650 after gives 450.
	    int pre_image = pos.size();
	    pos.startStream();
	    // Text spacing and the current color space are reset so the tile is painted from known
	    // state rather than from state left by earlier content.
	    pos.doc.setCharSpacing(0);
	    pos.doc.setWordSpacing(0);
	    pos.doc.currentColorSpace = ColorSpace.cs_undefined;
	    content.PaintGraphicObject(pos, content.imageTree.root);
            pos.doc.currentColorSpace = null;
	    pos.finishStream();
	    int post_image = pos.size();
	    content.length = post_image - pre_image; 
	} catch (IOException e) {
	    pos.exception("", e);
	}
	pos.println("\nendstream");
	pos.println("endobj");
        // Clearing the current resources stops later content from being recorded in this pattern's
        // resource dictionary.
        pos.doc.currentResources = null;
    }

    void writeSubObjects(PDFOutputStream pos) {
	content.writeSubObjects(pos);
    }
}
