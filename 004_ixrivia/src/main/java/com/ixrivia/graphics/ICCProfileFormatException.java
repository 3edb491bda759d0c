package com.ixrivia.graphics;

/**
 * Thrown when a file is not an ICC profile of a supported class and color space.
 */
public class ICCProfileFormatException extends Exception {

    public ICCProfileFormatException(String message) {
        super(message);
    }
}
