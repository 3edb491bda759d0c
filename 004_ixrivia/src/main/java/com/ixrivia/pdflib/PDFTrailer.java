/*
 * Writes the end of the file: the cross-reference table, then the trailer dictionary with /Size,
 * /Info, /Root, /Encrypt when encryption is on, /ID and an optional /Prev, and then startxref with
 * the offset the table recorded. An info or catalog object, when set, takes precedence over
 * info_id and catalog_id, which default to -1.
 */
package com.ixrivia.pdflib;


public class PDFTrailer {

    public Info info;
    public Catalog catalog;
    public Integer info_id, catalog_id;
    public PDFObject encrypt;

    public PDFXRefTable xref = new PDFXRefTable();

    public long prev = -1;

    public PDFTrailer() {

        info_id = catalog_id = new Integer(-1);
    }

    void write(PDFOutputStream out) {

        xref.write(out);

        out.println("trailer");
        out.begin_dict();
        out.println("/Size " + xref.offsets.length());
        out.println("/Info " + (info != null ? info.getID().
            toStringR() :
                            (new IndirectObject(info_id)).toStringR()));
        out.println("/Root " + (catalog != null ? catalog.getID().
            toStringR() :
                            (new IndirectObject(catalog_id)).toStringR()));
        if (out.getUseEncryption()) {
            out.println("/Encrypt " + encrypt.getID().toStringR());
        }
        String ID = out.getDocumentID();
        // The same document ID fills both /ID entries.
        out.println("/ID[<" + ID + "><" + ID + ">]");
        if (prev > 0) {
            out.println("/Prev " + prev);
        }
        out.end_dict();

        out.println("startxref");
        out.println("" + xref.offset);
        out.println("%%EOF");
    }
}
