package com.ixrivia.svg;

import org.xml.sax.SAXException;

/**
 * Thrown for malformed SVG data. It is a SAXException, so it passes through the SAX parser.
 */
public class SVGParseException extends SAXException {

    public SVGParseException(String message) {
        super(message);
    }
}
