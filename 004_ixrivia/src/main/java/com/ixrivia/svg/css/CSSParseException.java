package com.ixrivia.svg.css;

/**
 * Thrown for a malformed construct in a CSS style sheet or declaration.
 */
public class CSSParseException extends Exception {

    public CSSParseException(String message) {
        super(message);
    }
}
