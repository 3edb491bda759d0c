/*
 * Writes a PDF Rendition action with operation /OP 4, referring to an optional rendition through
 * /R and an optional target annotation through /AN. Each entry is left out when its setter was not
 * called. The action owns its rendition: writeSubObjects writes it after the action itself.
 */
package com.ixrivia.pdflib;

public class PDFActionObject extends PDFObject {

    IndirectObject parent_annot_id = null;
    PDFRendition rendition = null;
    
    PDFActionObject(IndirectObject theID) {
        super(theID);
    }

    @Override
    String getType() {
        return "Action";
    }

    void setRendition(PDFRendition r) {
        rendition = r;
    }
    
    void setParentAnnotID(IndirectObject pid) {
        parent_annot_id = pid;
    }
    
    @Override
    void writeBody(PDFOutputStream out) {
        if (rendition != null) {
            out.print("/R " + rendition.getID().toStringR());
        }
        out.print("/OP 4/S/Rendition");
        if (parent_annot_id != null) {
            out.print("/AN " + parent_annot_id.toStringR());
        }
    
    }
    
    @Override
    void writeSubObjects(PDFOutputStream out) {
        if (rendition != null) {
            rendition.write(out);
        }
    }

}
