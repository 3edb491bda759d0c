package com.ixrivia.util;

/**
   Thrown when an error handler is needed but none is set.
*/

public class ErrorHandlerNotSetException extends RuntimeException {
    public ErrorHandlerNotSetException() {
	super();
    }
    /**
     * Only the cause's toString() becomes the message; the cause itself is not kept.
     */
    public ErrorHandlerNotSetException(Exception e) {
	super(e.toString());
    }
    public ErrorHandlerNotSetException(String s) {
	super(s);
    }
}
