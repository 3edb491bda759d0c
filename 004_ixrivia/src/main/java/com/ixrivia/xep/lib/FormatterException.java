/*
 * A SAXException that carries a message, a wrapped exception, or both, and an empty message when
 * built with no arguments.
 */
package com.ixrivia.xep.lib;

import org.xml.sax.SAXException;

public class FormatterException extends SAXException {

    public FormatterException() {
        super("");
    }

    public FormatterException(String message) {
        super(message);
    }

    public FormatterException(Exception e) {
        super(e);
    }

    public FormatterException(String message, Exception e) {
        super(message, e);
    }

}
