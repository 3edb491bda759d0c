/*
 * Number element whose text is kept verbatim, with a flag set when it came from a digit-only
 * token.
 */
package com.ixrivia.pdflib.parser;

public class PDFNumeric extends PDFSimple {
    public boolean isUnsignedInteger;
    public PDFNumeric(String v, boolean u) {
        super(v);
        isUnsignedInteger = u;
    }
}
