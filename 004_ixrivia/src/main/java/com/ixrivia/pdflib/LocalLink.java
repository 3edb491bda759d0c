/*
 * A link annotation whose action is a Destination inside the document, given as a page number and
 * position or as a named destination.
 */
package com.ixrivia.pdflib;

class LocalLink extends Annot {
    Destination dest;

    LocalLink(IndirectObject id, float x1, float y1, float x2, float y2, int p, float xd, float yd, String d) {
        super(id, x1, y1, x2, y2);
        dest = new Destination(p, xd, yd);
    }

    LocalLink(IndirectObject id, String dest_id, float x1, float y1, float x2, float y2, String d) {
        super(id, x1, y1, x2, y2);
        dest = new Destination(dest_id);
    }

    String getSubType() {
        return "Link";
    }

    int getPageNumber() {
        return dest.page_number;
    }

    /**
     * Links.write calls this with the id resolved from getPageNumber before writing, so the
     * destination refers to the page object.
     */
    void setPageID(IndirectObject id) {
        dest.page_id = id;
    }

    void writeAnnotBody(PDFOutputStream out) {
        dest.write(out);
    }

    void writeSubObjects(PDFOutputStream out) {
    }
}
