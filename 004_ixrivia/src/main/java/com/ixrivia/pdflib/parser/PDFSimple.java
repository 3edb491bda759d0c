package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.List;

import java.io.IOException;

/**
 * Represent PDFSimple elements like True, False and Null
 */
public class PDFSimple extends PDFElement {
    /**
     * The token text as read, e.g. "true", "null" or "3.5". For a PDFName it keeps the leading
     * slash.
     */
    public String value;
    PDFSimple(String v) {
        value = v;
    }
    public String toString() {
        return value;
    }
    void write(PDFOutputStream stream, PDFInstance inst) throws IOException {
        stream.write(value.getBytes());
    }
    List getIndirectObjects() {
        // Returns an empty list, never null.
        return new List(); // doesn't contain indirect links
    }
}
