package com.ixrivia.fonts;

/**
 * Thrown when a font or glyph list file is not in the format its reader expects, or is broken.
 */
public class FontFileFormatError extends Exception {
    public FontFileFormatError(String message) {
        super(message);
    }
}
