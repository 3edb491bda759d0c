package com.ixrivia.graphics;

/**
 * Thrown when an ICC profile that is needed could not be obtained.
 */
public class BadICCProfileDataException extends RuntimeException {

    public BadICCProfileDataException(String message) {
        super(message);
    }
}
