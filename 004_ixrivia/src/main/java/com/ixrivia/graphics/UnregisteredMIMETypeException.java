package com.ixrivia.graphics;

/**
 * An exception of this type is thrown when an Image class is initialized
 * with a MIME type that has no parser registered in ImageFactory.
 */
public class UnregisteredMIMETypeException extends Exception {
    /**
     * Holds the type string exactly as passed in, which may be one that could not be parsed.
     */
    public String mimetype = "";

    public UnregisteredMIMETypeException(String type) {
    	this(type, "MIME type '" + type + "' is not registered");
    }

    public UnregisteredMIMETypeException(String type, String message) {
        super(message);
        mimetype = type;
    }
}
