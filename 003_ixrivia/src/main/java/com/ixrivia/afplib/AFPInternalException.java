package com.ixrivia.afplib;

/**
 * An inconsistency found while the AFP data stream is written, such as data outside a structured
 * field or a value that does not fit its field.
 */
public class AFPInternalException extends Exception {

    public AFPInternalException(String message) {
        super(message);
    }
}
