/*
 * Relays SAX events to a parent ContentHandler while filtering out elements. Start and end tags
 * pass only when they are in the XEP namespace and are not named document or page. Character data,
 * whitespace, prefix mappings, skipped entities and the locator always pass through. Document
 * start and end and processing instructions are dropped, so the parent never receives them from
 * this handler.
 */
package com.ixrivia.xep.gen;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

class CustomStampHandler implements ContentHandler {
    public CustomStampHandler(ContentHandler parent) {
        this.parent = parent;
    }

    // Delegate XEP-namespace elements to parent
    // Skip xep:document and xep:page
    private final static String XEPURI = "http://www.ixrivia.com/XEP/xep";

    private final ContentHandler parent;
    
    public void startDocument() throws SAXException {
    }
    
    public void endDocument() throws SAXException {
    }
    
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        // Start and end use the same test, so the parent receives matched pairs. For example, both
        // tags of xep:document are dropped, and both tags of any element outside the namespace are
        // dropped too.
        if (XEPURI.equals(uri) && !"document".equals(localName) && !"page".equals(localName))
            parent.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (XEPURI.equals(uri) && !"document".equals(localName) && !"page".equals(localName))
            parent.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Text is forwarded whatever element encloses it, so text inside a dropped element still
        // reaches the parent.
        parent.characters(ch, start, length);
    }
    
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
        parent.ignorableWhitespace(ch, start, length);
    }
    
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        parent.startPrefixMapping(prefix, uri);
    }
    
    public void endPrefixMapping(String prefix) throws SAXException {
        parent.endPrefixMapping(prefix);
    }
    
    public void skippedEntity(String name) throws SAXException {
        parent.skippedEntity(name);
    }
    
    public void setDocumentLocator(Locator locator) {
        parent.setDocumentLocator(locator);
    }
}
