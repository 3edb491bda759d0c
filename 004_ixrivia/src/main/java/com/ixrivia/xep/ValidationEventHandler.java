package com.ixrivia.xep;

/**
 * Receives the messages of the validator. A line or column of -1 is unknown.
 */
public interface ValidationEventHandler {

    void
    warning(String message, String publicId, String systemId, int line, int col);

    void
    error(String message, String publicId, String systemId, int line, int col);
}
