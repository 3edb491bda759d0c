package com.ixrivia.xep.lib;

import org.xml.sax.SAXException;

/**
 * Error in the formatter's configuration, reported through SAX exception
 * handling.
 */
public class ConfigurationException extends SAXException {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Exception e) {
        super(e);
    }

    public ConfigurationException(String message, Exception e) {
        super(message, e);
    }

}
