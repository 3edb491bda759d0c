package com.ixrivia.sax;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * A filter class which wraps an org.xml.sax.XMLReader object
 * in the legacy org.xml.sax.Parser interface.
 *
 * @see org.xml.sax.Parser
 * @see org.xml.sax.XMLReader
 */
public class XMLReaderAdapter implements Parser, ContentHandler {

  /**
   * startDocument resets this, so every document gets the prefix declarations on its root element,
   * not only the first one parsed.
   */
  boolean namespacesUndeclared = true;

  private static final String DEFAULT_RESOLVER_CLASS_NAME = "none";

  //
  // known namespace URIs mapped to their prefixes
  private static final com.ixrivia.util.Hashtable namespaceTable = new com.ixrivia.util.Hashtable();

  static {
    // Each URI needs a distinct prefix. Element and attribute names and the root declarations are
    // all built from this table, not from the prefixes the source used.
    namespaceTable.put( "http://www.w3.org/1999/XSL/Transform", "xsl" );
    namespaceTable.put( "http://www.w3.org/1999/XSL/Format", "fo" );
    namespaceTable.put( "http://www.w3.org/2000/svg", "svg" );
    namespaceTable.put( "http://www.w3.org/1999/xlink", "xlink" );
    namespaceTable.put( "http://www.ixrivia.com/XSL/Extensions", "rx" );
  }

  /**
   * Every URI missing from the table shares this prefix. Elements from different unlisted
   * namespaces therefore end up under one prefix and one declared URI.
   */
  static final String ALIEN_NAMESPACE_URI = "[alien namespace]";
  static final String ALIEN_NAMESPACE_PREFIX = "alien";

  //
  // XMLReader and DocumentHandler
  private XMLReader parent = null;
  private DocumentHandler handler = null;

  /**
   * Create a new adapter.
   *
   * <p>Use the embedded XMLReader object as the parent for this
   * adapter.</p>
   *
   * @param xmlReader The XMLReader to adapt.
   * @see org.xml.sax.Parser
   */
  public XMLReaderAdapter(XMLReader xmlReader) throws SAXException {

    this.parent = xmlReader;

    if ( xmlReader != null ) {
      // set up our consumers
      xmlReader.setContentHandler( this );
      // A reader that rejects these settings is still used. The xmlns filter in startElement
      // covers declarations that arrive as attributes.
      try {
        // switch off namespace-prefixes
        xmlReader.setFeature( "http://xml.org/sax/features/namespaces", true );
        xmlReader.setFeature( "http://xml.org/sax/features/namespace-prefixes", false );
      } catch ( SAXException snre ) {
        //
        // not all parsers (e.g. ParserAdapter-enclosed SAX1 parsers) can handle this;
        // namespace declarations are skipped in startElement() below anyway
        //
      }
      String resolverClassName = com.ixrivia.util.User.getProperty( "com.ixrivia.sax.entityresolver" );
      if ( resolverClassName == null )
        resolverClassName = DEFAULT_RESOLVER_CLASS_NAME;

      // When the property is absent or set to none, the reader keeps its own resolver. Otherwise
      // the class needs a public no-argument constructor and must implement EntityResolver. A
      // ClassCastException or any other failure becomes a SAXException.
      if ( !DEFAULT_RESOLVER_CLASS_NAME.equals( resolverClassName ) )
        try {
          //
          // the named class must implement EntityResolver
          //
          xmlReader.setEntityResolver( (EntityResolver)Class.forName( resolverClassName ).newInstance() );
        } catch ( Exception e ) {
          throw new SAXException( "Cannot create entity resolver "
                                 + resolverClassName
                                 + ": "
                                 + e.toString() );
        }
    }
  }


  /**
   * Set the document handler.
   *
   * @see org.xml.sax.Parser#setDocumentHandler
   */
  public void setDocumentHandler (DocumentHandler handler)
  {
    this.handler = handler;
  }


  /**
   * Set the locale for error reporting.
   *
   * <p>This is not supported in SAX2 and is ignored.</p>
   *
   * @see org.xml.sax.Parser#setLocale
   */
  public void setLocale (Locale locale) throws SAXException
  {
  }


  /**
   * Parse an XML document.
   *
   * @see org.xml.sax.Parser#parse(org.xml.sax.InputSource source)
   */
  public void parse (org.xml.sax.InputSource source) throws SAXException, IOException
  {
    parent.parse(source);
  }


  /**
   * Parse an XML document.
   *
   * @see org.xml.sax.Parser#parse(String systemId)
   */
  public void parse (String systemId) throws SAXException, IOException
  {
    parent.parse(systemId);
  }


  /**
   * Set the DTD handler.
   *
   * @see org.xml.sax.Parser#setDTDHandler
   */
  public void setDTDHandler (DTDHandler handler)
  {
    // Only document events pass through this adapter. The other handlers go straight to the
    // wrapped reader.
    parent.setDTDHandler(handler);
  }


  /**
   * Set the entity resolver.
   *
   * @see org.xml.sax.Parser#setEntityResolver
   */
  public void setEntityResolver (EntityResolver resolver)
  {
    parent.setEntityResolver(resolver);
  }


  /**
   * Set the error handler.
   *
   * @see org.xml.sax.Parser#setErrorHandler
   */
  public void setErrorHandler (ErrorHandler handler)
  {
    parent.setErrorHandler(handler);
  }


  /**
   * SAX2 events become SAX1 events named through namespaceTable. For example, an SVG element with
   * local name rect becomes svg:rect, whatever prefix the document used.
   */
  public void startElement (String uri, String local, String qual, Attributes a)
    throws SAXException
  {
    AttributeListImpl attlist = new AttributeListImpl();
    for ( int i = 0; i < a.getLength(); i++ ) {
      String q = a.getQName(i);

      // namespace declarations are not passed on as attributes

      if ( !((q != null) &&
             (q.startsWith( "xmlns:" ) || q.equals( "xmlns" ))))
        {
          // Every attribute is reported as CDATA. Attributes with no namespace have an empty URI
          // and keep just their local name.
          String name = buildQualifiedName(a.getURI(i), a.getLocalName(i));
          attlist.addAttribute(name, "CDATA", a.getValue(i));
        }
    }

    //
    // declare the known prefixes on the first element
    //
    if ( namespacesUndeclared ) {
      namespacesUndeclared = false;

      Enumeration e = namespaceTable.keys();
      while ( e.hasMoreElements() ) {
        String nsuri = (String)e.nextElement();
        String prefix = (String)namespaceTable.get( nsuri );
        attlist.addAttribute( "xmlns:" + prefix, "CDATA", nsuri );
      }
      // The root element thus carries one xmlns attribute per table entry plus alien, six in all.
      attlist.addAttribute( "xmlns:" + ALIEN_NAMESPACE_PREFIX, "CDATA", ALIEN_NAMESPACE_URI );
    }
    handler.startElement(buildQualifiedName(uri, local), attlist);
  }


  public void endElement (String uri, String local, String qual)
    throws SAXException
  {
    handler.endElement(buildQualifiedName(uri, local));
  }


  private String buildQualifiedName (String uri, String name)
  {
    // For example, the XML namespace with lang gives xml:lang, and an unlisted URI with local name
    // a gives alien:a.
    if (uri == null || uri.length() == 0) {
      return name;
    } else if (uri.equals("http://www.w3.org/XML/1998/namespace")) {
      return "xml:" + name;
    }
    else
      {
        String prefix = (String)namespaceTable.get(uri);
        if ( prefix == null )
          prefix = ALIEN_NAMESPACE_PREFIX;
        return prefix + ':' + name;
      }
  }


  //
  // The following methods are ignored
  public void startPrefixMapping (String prefix, String uri) { }
  public void endPrefixMapping (String prefix) { }
  public void skippedEntity (String name) { }

  //
  // The following methods are only forwarded
  public void startDocument () throws SAXException
  {
    namespacesUndeclared = true;
    handler.startDocument();
  }
  public void endDocument () throws SAXException
  {
    handler.endDocument();
  }
  public void characters (char ch[], int start, int length)
    throws SAXException
  {
    handler.characters(ch, start, length);
  }
  public void ignorableWhitespace (char ch[], int start, int length)
    throws SAXException
  {
    handler.ignorableWhitespace(ch, start, length);
  }
  public void processingInstruction (String target, String data)
    throws SAXException
  {
    handler.processingInstruction(target, data);
  }
  public void setDocumentLocator (Locator locator)
  {
    handler.setDocumentLocator(locator);
  }

}
