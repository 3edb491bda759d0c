package com.ixrivia.xep.pre;

import org.xml.sax.SAXException;

/**
 * An error raised by an element handler while the formatting objects are compiled; it passes
 * through the SAX chain unchanged.
 */
public class CompilerException extends SAXException {

    public CompilerException(String message) {
        super(message);
    }

}
