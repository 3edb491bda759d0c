/*
 * Holds the PDFElements of a PDF array in source order, writes them back out, gathers the object
 * numbers they reference and renders a debug string.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Array;
import com.ixrivia.util.List;

import java.io.IOException;

/**
 * Class represents a PDF array object.
 */
public class PDFArray extends PDFElement {
    /**
     * ElementParser replaces this with a sized Array. Every entry must be a PDFElement, since each
     * method casts it.
     */
    public Array array;
    {
        array = new Array();
    }
    void write(PDFOutputStream stream, PDFInstance inst) throws IOException {
        // Each element is followed by one space, so [1 2] is written as [1 2 ].
        stream.write('[');
        for(int i = 0; i < array.length(); i++) {
            ((PDFElement)array.get(i)).write(stream, inst);
            stream.write(' ');
        }
        stream.write(']');
    }
    public List getIndirectObjects() {
        int i, len;
        List r = new List(), n;
        for(i = 0, len = array.length(); i < len; i++) {
            n = ((PDFElement)array.get(i)).getIndirectObjects();
            if(n != null) r.append(n);
        }
        return r;
    }
    public String toString() {
        String s = "[";
        for(int i = 0; i < array.length(); i++) s += ((PDFElement)array.get(i)) + " ";
        s += "]";
        return s;
    }
}
