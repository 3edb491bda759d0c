/*
 * Base class for indirect PDF objects: write checks the object has an id, records its byte offset
 * in the trailer's cross-reference table, derives the key for its object number, then emits head,
 * body, tail and sub-objects in that order, so sub-objects follow the closing endobj. Subclasses
 * supply body and sub-objects, may replace head and tail, and getType decides whether a /Type
 * entry is written.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.List;


public abstract class PDFObject {

    List indirectObjects = null;

    IndirectObject obj_id = null;

    long start_offset;


    PDFObject(IndirectObject id) {
        obj_id = id;
    }

    IndirectObject getID() {
        return obj_id;
    }

    String getType() {
        return null;
    }

    abstract void writeBody(PDFOutputStream out)
        throws PDFIOException;

    public void write(PDFOutputStream out)
        throws PDFIOException {
        if (obj_id == null) {
            throw new PDFIOException("Object "+getType()+" don`t have obj_id");
        }
        out.trailer.xref.addObjectOffset(obj_id, out.size());

        out.generateCurrentKey(getID().num);

        writeHead(out);

        writeBody(out);

		writeTail(out);

        writeSubObjects(out);
    }

    public void writeHead(PDFOutputStream out)
        throws PDFIOException {
        start_offset = out.size();
        out.println(obj_id + " obj");
        out.print("<<");
        if (getType() != null) {
            out.println("/Type/" + getType());
        }
    }

    void writeTail(PDFOutputStream out)
        throws PDFIOException {
        out.println(">>\nendobj");
    }

    abstract void writeSubObjects(PDFOutputStream out)
        throws PDFIOException;
}
