/*
 * Builds a PDF form XObject whose drawing is written into an in-memory buffer through
 * contentStream and later copied, possibly compressed, into the document output. All drawing must
 * go into contentStream before writeBody runs. writeBody prints the dictionary and the stream and
 * reserves an ID for the length. writeSubObjects must follow it to print that length and the
 * formResources object, which has to be set beforehand.
 */
package com.ixrivia.pdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppearanceStream extends PDFObject {

    Resources formResources = null;

    private ByteArrayOutputStream accumulator = null;
    PDFOutputStream contentStream = null;

    private IndirectObject length_id;

    private int length;
    private final float[] bbox;
   
    boolean initiallySelected = true;
    String streamName;

    /**
     * The buffer starts at 128 bytes and grows as content arrives; if the PDFOutputStream cannot
     * be created, the exception is swallowed and contentStream stays null.
     */
    AppearanceStream(IndirectObject theID, float[] theBBox, PDFDocument doc) {
        super(theID);
        this.bbox = theBBox;
        accumulator = new ByteArrayOutputStream(128);
        try {
            // Create stream to hold content.
            contentStream = new PDFOutputStream(accumulator, doc);
        } catch (IOException e) {
        }
    }


    @Override
    String getType() {
        return "XObject";
    }

    /**
     * Write impl obj body.
     */
    @Override
    void writeBody(PDFOutputStream out) {
        out.println("/Subtype/Form");
        length_id = out.getNextID();
        // The box is shifted to the origin, so bbox {10, 20, 110, 70} becomes [0 0 100 50].
        out.println("/BBox [0 0 " + PDFOutputStream.pdf_float(bbox[2]-bbox[0])+ " "+
                PDFOutputStream.pdf_float(bbox[3]-bbox[1])+"]");
        out.println("/Matrix [1 0 0 1 0 0]"); 

        out.println("/Length " + length_id.toStringR());
        out.println("/Resources " + formResources.getID().toStringR());
        if (out.compression) {
            out.println("/Filter /FlateDecode");
        }
        out.println(">>"); // end of dict
        out.println("stream");
        // pos is taken after the "stream" line, so length counts only the possibly compressed
        // bytes written between startStream and finishStream. It is known only afterwards, which
        // is why it goes into a separate object.
        int pos = out.size();
        out.startStream();
        try {
            accumulator.writeTo(out);
            accumulator.close();
        } catch (IOException ex) {
        }
        out.finishStream();
        length = out.size() - pos;
        out.println("\nendstream");
        out.println("endobj");

    }

    @Override
    void writeTail(PDFOutputStream out) {
        // nothing to do
    }

    /**
     * Write impl subobjects, if any.
     */
    @Override
    void writeSubObjects(PDFOutputStream out) {
        out.printLength(length_id, length);
        formResources.write(out);

    }
}
