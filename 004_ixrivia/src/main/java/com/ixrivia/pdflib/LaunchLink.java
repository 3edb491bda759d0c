/*
 * A link annotation whose action launches a file, written as a FileSpec holding the escaped file
 * name.
 */
package com.ixrivia.pdflib;

class LaunchLink extends Annot {
    String filename;

    /**
     * The page argument is not stored, and filename is not set here, so it must be assigned before
     * writing.
     */
    LaunchLink(IndirectObject id, float x1, float y1, float x2, float y2, int page) {
        super(id, x1, y1, x2, y2);
    }

    String getSubType() {
        return "Link";
    }

    void writeAnnotBody(PDFOutputStream out) {
        out.println("/A ");
        out.begin_dict();
        out.println("/Type/Action /S /Launch\n");
        out.println("/F ");
        out.begin_dict();
        out.println("/Type/FileSpec\n");
        // Backslashes are doubled before the parentheses are escaped, so the added backslashes are
        // not doubled again: a(b) becomes a\(b\). An unset filename prints as "null".
        out.println("/F (" + String.valueOf(filename).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")\n");
        out.end_dict();
        out.end_dict();
    }

    void writeSubObjects(PDFOutputStream out) {
    }
}
