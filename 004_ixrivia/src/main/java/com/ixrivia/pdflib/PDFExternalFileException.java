package com.ixrivia.pdflib;

/**
 * An external file placed into the document (a PDF image) cannot be used.
 */
public class PDFExternalFileException extends PDFException {

    public PDFExternalFileException(String message) {
        super(message);
    }
}
