package com.ixrivia.pdflib;


class PDFLink extends Annot {

    static final int
        RETAIN = 0,
        FITPAGE = 1,
        FITWIDTH = 2,
        FITHEIGHT = 3,
        FITBBOX = 4;

    static String annot_type = "Link";

    String filename;
    String contents;

    int dest_type, dest_page;


    PDFLink(IndirectObject id, float x1, float y1, float x2, float y2, int page, String filename) {
        super(id, x1, y1, x2, y2);
        this.filename = filename;
        this.dest_page = page;
    }


    String getSubType() {
        return "Link";
    }

    /**
     * Writes a remote go-to action whose file spec holds filename, escaped and, in an encrypted document, encrypted.
     */
    void writeAnnotBody(PDFOutputStream out) {
        out.println("/A ");
        out.begin_dict();
        out.println("/Type/Action /S /GoToR\n");
        if(dest_type == RETAIN) {
            // Each destination names page index dest_page-1 in the remote file, so page 1 gives "0". A dest_type
            // outside 0..4 writes no /D entry.
            out.println("/D [" + (dest_page-1) + " /XYZ null null 0]\n");
        } else if(dest_type == FITPAGE) {
            out.println("/D [" + (dest_page-1) + " /Fit]\n");
        } else if(dest_type == FITWIDTH) {
            out.println("/D [" + (dest_page-1) + " /FitH 2000]\n");
        } else if(dest_type == FITHEIGHT) {
            out.println("/D [" + (dest_page-1) + " /FitV 0]\n");
        } else if(dest_type == FITBBOX) {
            out.println("/D [" + (dest_page-1) + " /FitB]\n");
        }

        out.println("/F ");
        out.begin_dict();
        out.println("/Type/FileSpec\n");
        out.print("/F ");
        out.printStringPDFEncoding(filename);
        out.println();
        out.end_dict();
        out.end_dict();
    }

    void writeSubObjects(PDFOutputStream out) {
    }
}
