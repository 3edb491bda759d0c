package com.ixrivia.sax;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.Stack;

import java.util.Enumeration;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Adapts the DocumentHandler and ContentHandler interfaces.
 * The SAX2 <code>ContentHandler</code> interface is an extension/modification of the
 * SAX1 <code>DocumentHandler</code>. Using this class as an adapter, a SAX1
 * <code>DocumentHandler</code> can receive SAX2 events, and a SAX2
 * <code>ContentHandler</code> can receive SAX1 events.
 *
 * When SAX1 events are passed to a <code>ContentHandler</code>, namespace
 * prefixes are resolved from the <code>xmlns</code> attributes.
 */

public class HandlerAdapter implements ContentHandler, org.xml.sax.DocumentHandler
{
  /**
   * The constructor sets exactly one of dh and ch. Every method picks its target by which one is
   * non-null.
   */
  private DocumentHandler dh = null;
  private ContentHandler  ch = null;

  // Namespace support

  Stack  scopes = new Stack ();
  /**
   * scope holds the prefix map of the current SAX1 element, and scopes holds the maps of its
   * ancestors. The first scope predefines "", "xml" and "xmlns".
   */
  Hashtable scope = new Hashtable ();

  private String getURI (String pfx) throws SAXException
  {
    Hashtable scope = this.scope;
    
    // Looks in the current scope first, then in each saved scope in the order scopes.elements()
    // returns them. Throws once no scope defines the prefix.
    for (Enumeration e = scopes.elements (); !scope.containsKey (pfx) ;scope=(Hashtable) e.nextElement ()) {
      if (!e.hasMoreElements ()) {
        throw new SAXException ("namespace prefix '"+pfx+"' is not defined");
      }
    }
    return (String) scope.get (pfx);
  }

  private void startScope ()
  {
    scopes.push (scope);
    scope = new Hashtable ();
  }

  private void endScope ()
  {
    scope = (Hashtable) scopes.pop ();
  }

  /**
   * Constructor for SAX1 <code>DocumentHandler</code>
   */
  public HandlerAdapter (DocumentHandler dh)
  {
    // The default namespace starts as "", so unprefixed names with no xmlns in effect get an empty
    // URI.
    scope.put ("", "");
    scope.put ("xml", "http://www.w3.org/XML/1998/namespace");
    scope.put ("xmlns", "");
    this.dh = dh;
  }

  /**
   * Constructor for SAX2 <code>ContentHandler</code>
   */
  public HandlerAdapter (ContentHandler ch)
  {
    scope.put ("", "");
    scope.put ("xml", "http://www.w3.org/XML/1998/namespace");
    scope.put ("xmlns", "");
    this.ch = ch;
  }

  protected void setNamespace (String prefix, String uri) throws SAXException
  {
    scope.put(prefix, uri);
    // Uses ch without a check. It is called only from the SAX1 startElement branch where ch is
    // set.
    ch.startPrefixMapping (prefix, uri);
  }

  /**
   * Receives an object for locating the origin of SAX document events.
   * @see org.xml.sax.DocumentHandler
   */
  public void setDocumentLocator (Locator locator)
  {
    if (dh != null)
      dh.setDocumentLocator (locator);
    else
      ch.setDocumentLocator (locator);
  }

  /**
   * Receives notifications of the beginning of a document.
   * @see org.xml.sax.DocumentHandler
   */
  public void startDocument () throws SAXException 
  {
    if (dh != null)
      dh.startDocument ();
    else
      ch.startDocument ();
  }
  
  /**
   * Receives notifications of the end of a document.
   * @see org.xml.sax.DocumentHandler
   */
  public void endDocument () throws SAXException 
  {
    if (dh != null)
      dh.endDocument ();
    else
      ch.endDocument ();
  }
  
  /**
   * Receives notification of character data inside an element.
   * @see org.xml.sax.DocumentHandler
   */
  public void characters (char[] chars, int start, int length) throws SAXException 
  {
    if (dh != null)
      dh.characters (chars, start, length);
    else
      ch.characters (chars, start, length);
  }
  
  /**
   * Receives notification of ignorable whitespace in element content.
   * @see org.xml.sax.DocumentHandler
   */
  public void ignorableWhitespace (char[] chars, int start, int length) throws SAXException 
  {
    if (dh != null)
      dh.ignorableWhitespace (chars, start, length);
    else
      ch.ignorableWhitespace (chars, start, length);
  }
  
  /**
   * Receives notification of a processing instruction.
   * @see org.xml.sax.DocumentHandler
   */
  public void processingInstruction (String target, String data) throws SAXException 
  {
    if (dh != null)
      dh.processingInstruction (target, data);
    else
      ch.processingInstruction (target, data);
  }

  /**
   * Receives notification of the beginning of an element.
   * @see org.xml.sax.DocumentHandler
   */
  public void startElement (String name, AttributeList atts) throws SAXException 
  {
    if (ch != null)
    {
      int attCount = atts.getLength ();
      // A new scope is opened before names are resolved, so declarations on this element apply to
      // its own name and attributes. It is closed in the SAX1 endElement.
      startScope ();
      // First pass: all xmlns declarations are collected before any name is resolved, so attribute
      // order does not matter.
      for (int i=0; i != attCount; ++i) {
        String aname = atts.getName (i);
        int   aidx = aname.indexOf (':');
        
        if (aidx != -1) {
          // there is a prefix
          if ("xmlns".equals (aname.substring (0, aidx))) {
            // it's a namespace prefix setting
            setNamespace (aname.substring (aidx+1), atts.getValue (i));
          }
        }
        else {
          if ("xmlns".equals (aname)) {
            // it's a default namespace
            setNamespace ("", atts.getValue (i));
          }
        }
      }

      // arrange qualified element name
      String pfx = null;
      String qname = null;
      String localname = null;
      String uri = null;

      int    idx = name.indexOf (':');

      if (idx != -1) {
        // there is a prefix
        pfx = name.substring (0, idx);
        // translate it
        uri = getURI (pfx);
          
        qname = name;
        localname = name.substring (idx+1);
      }
      else {
        // there is no prefix
        localname = name;
        qname = name;
        // An unprefixed element takes the default namespace.
        uri = getURI ("");
      }
    
      AttributesImpl atts2 = new AttributesImpl ();
    
      // move on to the attributes
      for (int i=0; i != attCount; ++i) {
        String apfx = null;
        String aqname = null;
        String alname = null;
        String auri = null;
        String aname = atts.getName (i);

        int    aidx = aname.indexOf (':');

        if (aidx != -1) {
          // there is a prefix
          apfx = aname.substring (0, aidx);
          // translate it
          auri = getURI (apfx);
          
          aqname = aname;
          alname = aname.substring (aidx+1);
        }
        else {
          // there is no prefix
          aqname = aname;
          alname = aname;
          // An unprefixed attribute has no namespace, whatever the default. Example: with
          // xmlns="u", <a b="1"> gives element URI "u" and attribute URI "".
          auri = "";
        }
        // xmlns attributes are passed on too. "xmlns:p" resolves through the predefined "xmlns"
        // entry to URI "" with local name "p".
        atts2.addAttribute (auri, alname, aqname, atts.getType (i), atts.getValue (i));
      }

      ch.startElement (uri, localname, qname, atts2);
    }
    else
    dh.startElement (name, atts);
  }
  
  /**
   * Receives notification of the end of an element.
   * @see org.xml.sax.DocumentHandler
   */
  public void endElement (String name) throws SAXException 
  {
    if (ch != null) {
      // arrange qualified element name
      String pfx = null;
      String qname = null;
      String localname = null;
      String uri = null;

      int    idx = name.indexOf (':');

      if (idx != -1) {
        // there is a prefix
        pfx = name.substring (0, idx);
        // translate it
        uri = getURI (pfx);
          
        qname = name;
        localname = name.substring (idx+1);
      }
      else {
        // there is no prefix
        localname = name;
        qname = name;
        // The name is resolved again before the scope is dropped, so this element's own
        // declarations still apply.
        uri = getURI ("");
      }
      ch.endElement (uri, localname, qname);

      // The current scope holds only this element's declarations, so each prefix declared here is
      // ended exactly once, after endElement.
      for (Enumeration e = scope.keys (); e.hasMoreElements ();) {
        ch.endPrefixMapping ((String) e.nextElement ());
      }
      // Restores the parent's map. It must stay paired with startScope in the SAX1 startElement.
      endScope ();
    }
    else
      dh.endElement (name);
  }


  ////////////////////////////////////////////////////////////////////
  // Default implementation of the ContentHandler interface.
  ////////////////////////////////////////////////////////////////////
    
  /**
   * Begin the scope of a prefix-URI Namespace mapping.
   * @see org.xml.sax.ContentHandler
   */
  public void startPrefixMapping (String prefix, String uri) throws SAXException
  {
    // A DocumentHandler has no prefix-mapping callbacks, so these events are dropped for it.
    if (ch != null)
    ch.startPrefixMapping (prefix, uri);
  }

  /**
   * End the scope of a prefix-URI mapping.
   * @see org.xml.sax.ContentHandler
   */
  public void endPrefixMapping (String prefix) throws SAXException
  {
    if (ch != null)
    ch.endPrefixMapping (prefix);
  }

  /**
   * Receive notification of a skipped entity.
   * @see org.xml.sax.ContentHandler
   */
  public void skippedEntity (String name) throws SAXException
  {
    if (ch != null)
    ch.skippedEntity (name);
  }

  // the following methods are for the ContentHandler interface
  
  /**
   * Receives notification of the beginning of an element.
   * @see org.xml.sax.ContentHandler
   */
  public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException 
  {
    // The SAX1 side sees only qualified names. Namespace URIs and local names are not passed on.
    if (dh != null) { // create an attribute list from the given attributes
      int attCount = atts.getLength ();
      AttributeListImpl atts1 = new AttributeListImpl ();
      for (int i=0; i != attCount; ++i) {
        atts1.addAttribute (atts.getQName (i), atts.getType (i), atts.getValue (i));
      }
      dh.startElement (qName, atts1);
    }
    else
    ch.startElement (uri, localName, qName, atts);
  }
  
  /**
   * Receives notification of the end of an element.
   * @see org.xml.sax.ContentHandler
   */
  public void endElement (String uri, String localName, String qName) throws SAXException 
  {
    if (dh != null)
      dh.endElement (qName);
    
    else
    ch.endElement (uri, localName, qName);
  }
}
