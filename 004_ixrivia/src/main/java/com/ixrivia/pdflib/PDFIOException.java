package com.ixrivia.pdflib;

/**
 * A failure while writing a PDF object or the bytes under it.
 */
public class PDFIOException extends PDFException {

    public PDFIOException(String message) {
        super(message);
    }
}
