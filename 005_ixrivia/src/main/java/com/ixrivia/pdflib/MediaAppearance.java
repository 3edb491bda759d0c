/*
 * Writes a form XObject that draws a poster image, registered under pname, scaled to fill the
 * given rectangle. setPoster must be called before writeBody, which reads rect, pname and pid from
 * it. writeSubObjects must follow writeBody to print the stream length whose ID writeBody
 * reserved.
 */
package com.ixrivia.pdflib;

class MediaAppearance extends PDFObject {

    private IndirectObject length_id;

    private int length;

    private IndirectObject pid;

    
    float[] rect;
    String pname;

    MediaAppearance(IndirectObject theID) {
        super(theID);
    }

    @Override
    String getType() {
        return "XObject";
    }

    void setPoster(IndirectObject pid, String pname, float[] rect) {
        this.pid = pid;
        this.rect = rect;
        this.pname = pname;
    }
    
    @Override
    void writeBody(PDFOutputStream out) {
        out.println("/Subtype/Form");
 
        length_id = out.getNextID();
        out.println("/BBox [0 0 " + PDFOutputStream.pdf_float(rect[2]-rect[0])+ " "+
                PDFOutputStream.pdf_float(rect[3]-rect[1])+"]");
        out.println("/Matrix [1 0 0 1 0 0]"); 
        out.println("/Length " + length_id.toStringR());
        out.print("/Resources");
        out.println("<</XObject << /"+pname+" "+pid.toStringR()+">>"); // proc set below
        out.println("/ProcSet [/PDF /ImageC]"+">>");
        if (out.compression) {
            out.println("/Filter /FlateDecode");
        }
        out.println(">>"); // end of dict
        out.println("stream");
        int pos = out.size();
        
        out.startStream();
        out.println("q");
        // An image is drawn into the unit square, so this cm scales it to the rectangle's size.
        // For rect {0, 0, 320, 240} it scales by 320 and 240, matching the BBox [0 0 320 240].
        out.println(""+PDFOutputStream.pdf_float(rect[2]-rect[0]) +" 0 0 "+PDFOutputStream.pdf_float(rect[3]-rect[1]) +" 0 0 cm");
        out.println("/"+pname+" Do");
        out.println("Q");
        out.finishStream();
        length = out.size() - pos;
        out.println("\nendstream");
        out.println("endobj");
    }

    @Override
    void writeSubObjects(PDFOutputStream out) {
        out.printLength(length_id, length);
    }
}
