package com.ixrivia.xep.pre;

/**
 * An error in the value of an attribute or in the structure of an expression.
 */
public class ParserException extends Exception {

    public ParserException(String message) {
        super(message);
    }

}
