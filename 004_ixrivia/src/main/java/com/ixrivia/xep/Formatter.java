package com.ixrivia.xep;

import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.Logger;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The formatter: renders XSL FO from a JAXP source or from SAX events into an output format, or
 * into any ContentHandler that takes the intermediate format. Methods without a logger use the
 * one the formatter was built with.
 */
public interface Formatter {

    void
    cleanup();

    void
    render(Source source, FOTarget target)
	throws SAXException, IOException;

    void
    render(Source source, FOTarget target, Logger logger)
	throws SAXException, IOException;

    void
    render(Source source, ContentHandler generator)
	throws SAXException, IOException;

    void
    render(Source source, ContentHandler generator, Logger logger)
	throws SAXException, IOException;

    ContentHandler
    createContentHandler(String systemId, FOTarget target)
	throws ConfigurationException;

    ContentHandler
    createContentHandler(String systemId, FOTarget target, Logger logger)
	throws ConfigurationException;

    ContentHandler
    createContentHandler(String systemId, ContentHandler generator)
	throws ConfigurationException;

    ContentHandler
    createContentHandler(String systemId, ContentHandler generator, Logger logger)
	throws ConfigurationException;

    ContentHandler
    createGenerator(FOTarget target)
	throws ConfigurationException;

    ContentHandler
    createGenerator(FOTarget target, Logger logger)
	throws ConfigurationException;
}
