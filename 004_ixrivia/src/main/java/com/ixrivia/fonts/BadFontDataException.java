package com.ixrivia.fonts;

/**
 * Thrown when the metric of a configured font cannot be obtained when it is first needed.
 */
public class BadFontDataException extends RuntimeException {
    public BadFontDataException(String message) {
        super(message);
    }
}
