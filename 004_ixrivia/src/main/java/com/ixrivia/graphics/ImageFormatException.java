package com.ixrivia.graphics;

/**
 * Thrown when image data cannot be parsed or processed by the image class that reads its format.
 */
public class ImageFormatException extends Exception {
    /**
     * The MIME type of the image, or an empty string when the thrower did not give it.
     */
    public String mimetype = "";

    public ImageFormatException(String message) {
        super(message);
    }

    public ImageFormatException(String message, String mimetype) {
        super(message);
        this.mimetype = mimetype;
    }
}
