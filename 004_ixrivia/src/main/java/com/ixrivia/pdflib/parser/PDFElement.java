package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.List;

import java.io.IOException;

/**
 * A parsed PDF element: array, dictionary, string, name, number, reference or stream.
 */
public abstract class PDFElement {

    /**
     * Writes the element in PDF syntax; references are renumbered through inst.
     */
    abstract void write(PDFOutputStream stream, PDFInstance inst) throws IOException;

    /**
     * Object numbers (Integer) of the indirect references held in this element.
     */
    abstract List getIndirectObjects();
}
