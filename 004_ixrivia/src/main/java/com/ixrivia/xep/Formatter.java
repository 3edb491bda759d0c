package com.ixrivia.xep;

import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.Logger;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The formatter as FOTransformer calls it: renders XSL FO from a JAXP source, or from the SAX
 * events its content handler takes, into an output format.
 */
public interface Formatter {

    void
    render(Source source, FOTarget target, Logger logger)
	throws SAXException, IOException;

    ContentHandler
    createContentHandler(String systemId, FOTarget target, Logger logger)
	throws ConfigurationException;
}
