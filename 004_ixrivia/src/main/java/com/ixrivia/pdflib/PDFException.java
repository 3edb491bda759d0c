package com.ixrivia.pdflib;

/**
 * An error of the PDF library. It is unchecked: the writers report it through no throws clause.
 */
public class PDFException extends RuntimeException {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(Throwable cause) {
        super(cause);
    }
}
