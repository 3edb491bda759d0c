package com.ixrivia.xep.lib;

/**
 * A state the formatter should never reach.
 */
public class InternalException extends RuntimeException {

    public InternalException(String message) {
        super(message);
    }

}
