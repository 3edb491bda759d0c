package com.ixrivia.pdflib;

/**
 * Represents an explicit (internal) destination or reference. 
 */

public class Destination 
{
    /** Reference, if any. */
    String dest_id;
    /** Page number. */
    int page_number;
    /** Page object id, if known. */
    IndirectObject page_id;
    /** PDF X, starting from the left. */
    float page_x;
    /** PDF Y, starting from the bottom. */
    float page_y;
    
    /** Make a simple destination with known page number, x, y. */
    Destination(int number, float x, float y) {
        this.page_number = number;
        this.page_x = x;
        this.page_y = y;
        page_id = null;
    }
    
    /** Make a destination with known object reference. */
    Destination(String id) {
        this.page_id = null;
        this.dest_id = id;
    }

    /** Make a destination with known page object reference and coordinates. */
    Destination(String id, IndirectObject page_ref, float x, float y) {
        this.dest_id = id;
        this.page_id = new IndirectObject(page_ref.num);
        this.page_x = x;
        this.page_y = y;
    }
   
    /**
     * Write the internal destination or reference as a part
     * of the Annot or Outline dictionary. Page object id must
     * be known when this procedure is called.
     */
    public void write(PDFOutputStream out) {
        if (page_id != null && dest_id == null)
            out.println("/Dest ["+page_id.toStringR()+" /XYZ "
                               + 
                               PDFOutputStream.pdf_float(page_x) 
                               + 
                               " " 
                               +
                               PDFOutputStream.pdf_float(page_y) 
                               + 
                               " 0]");
        else if (dest_id != null) {
            out.print("/Dest ");
            out.print_annotation(dest_id);
            out.println("");
        }
    }
}
