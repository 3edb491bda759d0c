package com.ixrivia.afplib;

/**
 * An error of the AFP writer that callers need not declare: an unsupported image or encoding, or
 * an option value that cannot be decoded.
 */
public class AFPException extends RuntimeException {

    public AFPException(String message) {
        super(message);
    }

    public AFPException(Throwable cause) {
        super(cause);
    }
}
