package com.ixrivia.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A combiner for two content handlers.
 * It makes it possible to run two separate ContentHandlers simultaneously, fetching
 * data from a single source. One of the handlers can be null.
 * In that case the other handler is used directly.
 */

public class Fork implements ContentHandler
{
    /**
     * Every event goes to h1 first, then to h2. If h1 throws, h2 does not receive that event. Both
     * handlers get the same Attributes object and char array, so h2 sees whatever h1 left in them.
     * With both handlers null, every event is discarded.
     */
    protected ContentHandler h1 = null;
    protected ContentHandler h2 = null;

    /**
     * Constructor.
     * @param h1 is the first content handler; null is acceptable
     * @param h2 is the second content handler; null is acceptable
     */
    public Fork (ContentHandler h1, ContentHandler h2)
    {
      // Either handler may be null. The null check is made on every call, not here.
      this.h1 = h1;
      this.h2 = h2;
    }

    /**
     * Receives an object for locating the origin of SAX document events.
     * @see org.xml.sax.ContentHandler
     */
    public void setDocumentLocator (Locator loc)
    {
      // Both handlers share one locator, so both report the same position.
      if (h1 != null)
        h1.setDocumentLocator (loc);
      if (h2 != null)
        h2.setDocumentLocator (loc);
    }

    /**
     * Receives notifications of the beginning of a document.
     * @see org.xml.sax.ContentHandler
     */
    public void startDocument () throws SAXException 
    {
      if (h1 != null)
        h1.startDocument ();
      if (h2 != null)
        h2.startDocument ();
    }
    
    /**
     * Receives notifications of the end of a document.
     * @see org.xml.sax.ContentHandler
     */
    public void endDocument () throws SAXException 
    {
      if (h1 != null)
        h1.endDocument ();
      if (h2 != null)
        h2.endDocument ();
    }
    
    /**
     * Receives notification of the beginning of an element.
     * @see org.xml.sax.ContentHandler
     */
    public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException 
    {
      // h2 gets the event only after h1 has returned normally.
      if (h1 != null)
        h1.startElement (uri, localName, qName, atts);
      if (h2 != null)
        h2.startElement (uri, localName, qName, atts);
    }
    
    /**
     * Receives notification of the end of an element.
     * @see org.xml.sax.ContentHandler
     */
    public void endElement (String uri, String localName, String qName) throws SAXException 
    {
      if (h1 != null)
        h1.endElement (uri, localName, qName);
      if (h2 != null)
        h2.endElement (uri, localName, qName);
    }
    
    /**
     * Receives notification of a processing instruction.
     * @see org.xml.sax.ContentHandler
     */
    public void processingInstruction (String target, String data) throws SAXException 
    {
      if (h1 != null)
        h1.processingInstruction (target, data);
      if (h2 != null)
        h2.processingInstruction (target, data);
    }
    
    /**
     * Receives notification of character data inside an element.
     * @see org.xml.sax.ContentHandler
     */
    public void characters (char[] ch, int start, int length) throws SAXException 
    {
      // Both handlers read the same array range, which is valid only for the duration of this
      // call.
      if (h1 != null)
        h1.characters (ch, start, length);
      if (h2 != null)
        h2.characters (ch, start, length);
    }
    
    /**
     * Receives notification of ignorable whitespace in element content.
     * @see org.xml.sax.ContentHandler
     */
    public void ignorableWhitespace (char[] ch, int start, int length) throws SAXException 
    {
      // Passed through as whitespace and not merged into characters, so each handler decides how
      // to treat it.
      if (h1 != null)
        h1.ignorableWhitespace (ch, start, length);
      if (h2 != null)
        h2.ignorableWhitespace (ch, start, length);
    }
    
    /**
     * Begin the scope of a prefix-URI Namespace mapping.
     * @see org.xml.sax.ContentHandler
     */
    public void startPrefixMapping (String prefix, String uri) throws SAXException
    {
      // Both handlers receive the same prefix mappings in the same order, before the matching
      // startElement.
      if (h1 != null)
        h1.startPrefixMapping (prefix, uri);
      if (h2 != null)
        h2.startPrefixMapping (prefix, uri);
    }

    /**
     * End the scope of a prefix-URI mapping.
     * @see org.xml.sax.ContentHandler
     */
    public void endPrefixMapping (String prefix) throws SAXException
    {
      if (h1 != null)
        h1.endPrefixMapping (prefix);
      if (h2 != null)
        h2.endPrefixMapping (prefix);
    }

    /**
     * Receive notification of a skipped entity.
     * @see org.xml.sax.ContentHandler
     */
    public void skippedEntity (String name) throws SAXException
    {
      if (h1 != null)
        h1.skippedEntity (name);
      if (h2 != null)
        h2.skippedEntity (name);
    }
}
