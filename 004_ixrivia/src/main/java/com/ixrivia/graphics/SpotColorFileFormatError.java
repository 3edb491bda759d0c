package com.ixrivia.graphics;

/**
 * Thrown when a line of a spot color table cannot be read.
 */
public class SpotColorFileFormatError extends Exception {

    public SpotColorFileFormatError(String message) {
        super(message);
    }
}
