/*
 * Registers images and writes them as image objects. Each addImage builds the PDFImage right away
 * and files it under the Image itself, together with a resource name and an object id. A list
 * keeps the order in which images were added.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.Image;
import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

public class Images {
    private final Hashtable imageName = new Hashtable();
    private final Hashtable imageOID = new Hashtable();
    private final Hashtable imageDesc = new Hashtable();
    private final Array imageList = new Array();

    Images() {

    }

    void addImage(IndirectObject oid, Image img, PDFOutputStream out) {
        addImage(oid, img, out, false);
    }

    void addImage(IndirectObject oid, Image img, PDFOutputStream out, boolean checkColorSpace) {
        PDFImage pi = new PDFImage(oid, img, out, checkColorSpace);
        // The name uses the list length before the image is appended, so the first image is "I0"
        // and the second "I1".
        imageName.put(img, "I" + imageList.length());
        imageList.put(imageList.length(), img);
        imageOID.put(img, oid);
        imageDesc.put(img, pi);
    }

    String getPDFImageName(Image img) {
        return (String) imageName.get(img);
    }

    IndirectObject getImageOID(Image img) {
        return (IndirectObject) imageOID.get(img);
    }

    PDFImage getImageDesc(Image img) {
        return (PDFImage) imageDesc.get(img);
    }

    /**
     * Walks the list rather than a table, so images are written in the order they were added.
     */
    void write(PDFOutputStream out) {
        for (int i = 0; i < imageList.length(); i++) {
            Image img = (Image) imageList.get(i);
            PDFImage imgd = (PDFImage) imageDesc.get(img);
            imgd.write(out);
        }
    }
}
