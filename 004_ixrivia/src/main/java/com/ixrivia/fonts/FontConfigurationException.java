package com.ixrivia.fonts;

/**
 * Thrown when the font configuration cannot be read or describes a font that cannot be set up.
 */
public class FontConfigurationException extends Exception {
    public FontConfigurationException(String message) {
        super(message);
    }
}
