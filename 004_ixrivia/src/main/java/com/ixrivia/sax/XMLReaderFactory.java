package com.ixrivia.sax;

import com.ixrivia.util.URLSpec;
import com.ixrivia.util.User;

/**
 * Factory to repack standard XMLReader class to be used for parsing
 * of XSL(T) stylesheets, FO files etc.
 *
 *
 */

public class XMLReaderFactory {

  private static final String DEFAULT_RESOLVER_CLASS_NAME = "none";

  /*
   * Creates a SAX2 parser through JAXP.
   * If JAXP is not available, falls back to the SAX2 helper factory,
   * and finally to a SAX1 parser wrapped in a ParserAdapter.
   * The parser is set up for namespaces without namespace-prefixes
   * and gets the default entity resolver.
   */

  public static final org.xml.sax.XMLReader createXMLReader()
    throws org.xml.sax.SAXException {

    org.xml.sax.XMLReader xmlreader = null;

    // The Error catch is for JAXP classes missing at run time. A JAXP factory that loads but fails
    // raises a SAXException, which is not an Error. That exception propagates, and the fallbacks
    // are not tried.
    try {
      //
      // try to get SAX2 parser factory
      //
      try {
        xmlreader = javax.xml.parsers
                     .SAXParserFactory.newInstance()
          .newSAXParser()
          .getXMLReader();
      } catch ( Exception e ) {
        throw new org.xml.sax.SAXException( "cannot create SAX2 parser: " + e );
      }
    } catch ( Error e ) {
      //
      // fall back to the SAX2 helper factory
      //
      try {
        xmlreader = org.xml.sax.helpers.XMLReaderFactory.createXMLReader();
      } catch ( Error er ) {
        //
        // fallback to SAX1 parser
        //
        xmlreader = (org.xml.sax.XMLReader)new org.xml.sax.helpers.ParserAdapter();
      }
    }
    //
    // enforce namespace settings and the default entity resolver
    //
    xmlreader.setFeature( "http://xml.org/sax/features/namespaces",true );
    // These two calls are not guarded, so a reader that rejects them makes createXMLReader throw.
    xmlreader.setFeature( "http://xml.org/sax/features/namespace-prefixes",false );
    xmlreader.setEntityResolver( getDefaultResolver() );
    //
    // documents may carry a DOCTYPE, but external entities and
    // external DTD subsets are not loaded
    //
    disableFeature( xmlreader, "http://xml.org/sax/features/external-general-entities" );
    disableFeature( xmlreader, "http://xml.org/sax/features/external-parameter-entities" );
    disableFeature( xmlreader, "http://apache.org/xml/features/nonvalidating/load-external-dtd" );
    return xmlreader;
  }

  /**
   * Failures are ignored, so a reader that does not recognize a feature keeps its own default for
   * it.
   */
  private static void disableFeature( org.xml.sax.XMLReader reader, String name ) {
    try {
      reader.setFeature( name, false );
    } catch ( org.xml.sax.SAXException e ) {
      //
      // not every parser recognizes this feature
      //
    }
  }

  /**
   * Returns the default entity resolver, wrapping the resolver class named
   * by the <code>com.ixrivia.sax.entityresolver</code> property, if any.
   */

  public static org.xml.sax.EntityResolver getDefaultResolver() throws org.xml.sax.SAXException {
    // A wrapper is always returned. When no resolver class is configured, the wrapped resolver is
    // null.
    String resolverClassName = User.getProperty( "com.ixrivia.sax.entityresolver" );
    if ( resolverClassName == null )
      resolverClassName = DEFAULT_RESOLVER_CLASS_NAME;
    org.xml.sax.EntityResolver resolver = null;

    if ( !DEFAULT_RESOLVER_CLASS_NAME.equals( resolverClassName ) )
      try {
        resolver = (org.xml.sax.EntityResolver)Class.forName( resolverClassName ).newInstance();
      } catch ( Exception e ) {
        throw new org.xml.sax.SAXException( "Cannot create entity resolver "
                                           + resolverClassName
                                           + ": "
                                           + e.toString() );
      }

    return new DefaultEntityResolver( resolver );
  }

  static class DefaultEntityResolver implements org.xml.sax.EntityResolver {

    private org.xml.sax.EntityResolver parent = null;

    public DefaultEntityResolver() {
      this( null );
    }

    public DefaultEntityResolver( org.xml.sax.EntityResolver er ) {
      parent = er;
    }

    public org.xml.sax.InputSource resolveEntity( String publicId, String systemId )
           throws org.xml.sax.SAXException, java.io.IOException {
      // The configured resolver wins when it returns a source. A null result or a
      // MalformedURLException falls through to the URLSpec handling, while other exceptions
      // propagate.
      if ( parent != null ) {
        //
        // try the configured resolver first
        //
        try {
          org.xml.sax.InputSource src = parent.resolveEntity( publicId, systemId );
          if ( src != null )
            return src;
        } catch ( java.net.MalformedURLException e ) {
          //
          // fall through to the default handling
          //
        }
      }
      //
      // make URL and see what to do with it
      //
      URLSpec url = null;
      try {
        // A system ID that URLSpec cannot parse gives null, which leaves resolution to the parser.
        url = new URLSpec( systemId );
      }
      catch ( java.net.MalformedURLException e ) {
        //
        // let parser to handle this case
        //
        return null;
      }

      if ( url.scheme == 3 )
        //
        // leave this scheme to the parser
        //
        return null;
      else
        //
        // open other URLs through URLSpec
        //
        return new InputSource( url );
    }
  }
}
