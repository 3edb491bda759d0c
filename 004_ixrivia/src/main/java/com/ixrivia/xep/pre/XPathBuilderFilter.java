/*
 * Forwards every SAX event to a wrapped ContentHandler. On each start tag it also adds an rx:xpath
 * attribute giving that element's path from the root, as a list of name and position steps. The
 * xpath list holds the open elements innermost first. positionStack holds, for each open level,
 * the position the next child element there will receive. startElement pushes to both and
 * endElement pops both, so the two stay matched only while start and end events arrive balanced.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.List;
import com.ixrivia.util.ListXPath;
import com.ixrivia.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XPathBuilderFilter implements ContentHandler {
    ContentHandler handler = null;
    /**
     * Innermost open element first; each entry is a two-item list of local name and position.
     */
    private List xpath = null;
    /**
     * The top of the stack is the position the next child element at the current depth will get;
     * all sibling elements share one counter, whatever their names.
     */
    private Stack positionStack = null;

    public XPathBuilderFilter(ContentHandler sink) {
        handler = sink;
        xpath = new List();
        positionStack = new Stack();
        // Seeds the outermost level so the document element gets position 1.
        positionStack.push (new Integer(1));
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Takes this level's counter; it is pushed back incremented below so the next sibling gets
        // the following number.
        Integer pos = (Integer) positionStack.pop();
        List element = new List();
        element.snoc (localName).snoc (pos);
        xpath.unshift (element);

        // Copies the incoming attributes so adding the new attribute does not change the caller's
        // Attributes object.
        AttributesImpl newatts = new AttributesImpl (atts);
        // The list is reversed so the path is written root first; for <a><b/><c/></a>, c is built
        // from the steps (a,1) and (c,2).
        newatts.addAttribute (
            "http://www.ixrivia.com/XSL/Extensions", // URI
            "xpath", // local name
            "rx:xpath", // QName
            "CDATA", // type
            ListXPath.listToXpath (xpath.reverse()) // value
        );

        pos = new Integer (pos.intValue() + 1);
        // Restores the sibling counter, then opens a fresh counter at 1 for this element's
        // children; endElement pops that child counter.
        positionStack.push (pos).push (new Integer (1));

        handler.startElement (namespaceURI, localName, qName, newatts);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Drops the closing element's step; the sibling counter beneath it stays for the next
        // sibling.
        xpath = xpath.cdr();
        positionStack.pop();
        handler.endElement (namespaceURI, localName, qName);
    }

    public void startDocument() throws SAXException {
        handler.startDocument();
    }

    public void endDocument() throws SAXException {
        handler.endDocument();
    }

    public void processingInstruction(String target, String data) throws SAXException {
        handler.processingInstruction (target,data);
    }

    public void characters(char[] ch, int offset, int length) throws SAXException {
        handler.characters (ch, offset, length);
    }

    public void ignorableWhitespace(char[] ch, int offset, int length) throws SAXException {
        handler.ignorableWhitespace (ch, offset, length);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        handler.startPrefixMapping (prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        handler.endPrefixMapping (prefix);
    }

    public void skippedEntity(String name) throws SAXException {
        handler.skippedEntity (name);
    }

    public void setDocumentLocator(Locator loc) {
        handler.setDocumentLocator (loc);
    }
}
