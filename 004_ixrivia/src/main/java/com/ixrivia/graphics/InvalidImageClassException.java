package com.ixrivia.graphics;

/**
 * Thrown when a registered image parser class is not a subclass of Image.
 */

public class InvalidImageClassException extends Exception {
    /**
     * Stays null unless a constructor taking a Class was used.
     */
    public Class imgclass = null;

    public InvalidImageClassException() {
    }

    public InvalidImageClassException(String s) {
    	super(s);
    }

    public InvalidImageClassException(Class imgclass) {
    	this(Image.class + " is not a superclass of " + imgclass, imgclass);
    }

    public InvalidImageClassException(String s, Class imgclass) {
        super(s);
        this.imgclass = imgclass;
    }
}
