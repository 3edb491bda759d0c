package com.ixrivia.sax;

import com.ixrivia.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Receiver of a configuration document's events, as ConfigHandlerAdapter
 * passes them: each event comes with the context table of its element,
 * holding "base" (a URLSpec) and "document" (a String).
 */
public interface ConfigHandler
{
    void startDocument (Hashtable context) throws SAXException;

    void endDocument (Hashtable context) throws SAXException;

    void startElement (String uri, String name, String qname, Attributes attrs, Hashtable context) throws SAXException;

    void endElement (String uri, String name, String qname, Hashtable context) throws SAXException;

    void characters (char[] text, int offset, int length, Hashtable context) throws SAXException;

    void processingInstruction (String target, String data, Hashtable context) throws SAXException;
}
