package com.ixrivia.sax;

/**
 * An abstract class for use in constructing SAX-compatible classes whose
 * main <code>parse</code> entry point does not read XML data from streams,
 * but rather notifies the SAX event handlers bound to itself programmatically
 * (<em>play</em> SAX data, in the SAX jargon).
 *
 * <p> To create a SAXable class whose main entry point <code>parse</code>
 * does not require an input <code>InputSource</code> or URL, one can
 * simply extend class <code>XMLPlayer</code> and implement the required
 * <code>play</code> method.
 *
 */

public abstract class XMLPlayer implements org.xml.sax.XMLReader {

  /**
   * Handlers are kept here as well as on the fallback, so play() can notify them and a fallback
   * set later still picks them up.
   */
  protected org.xml.sax.ContentHandler handler = null;
  protected org.xml.sax.ErrorHandler errhandler = null;
  protected org.xml.sax.DTDHandler dtdhandler = null;
  protected org.xml.sax.EntityResolver resolver = null;

  protected org.xml.sax.XMLReader fallbackParser = null;

  /**
   * Sets up an alternative parser to feed {@link #parse(org.xml.sax.InputSource)
   * parse(org.xml.sax.InputSource)} and {@link #parse(String) parse(String)}.
   * One might want to use this method to provide a fallback parser to be used if
   * the entry points of this class are called with something besides a
   * {@link NullSource NullSource}.
   */
  public void setFallbackParser( org.xml.sax.XMLReader fp ) {
    // Handlers set before this call are copied onto the new fallback, so the setters and this
    // method work in either order. Null handlers are not copied, and the fallback keeps its own.
    // Passing null makes both parse methods call play().
    fallbackParser = fp;
    if ( fp != null ) {
      if ( handler != null )
        fp.setContentHandler( handler );
      if ( errhandler != null )
        fp.setErrorHandler( errhandler );
      if ( dtdhandler != null )
        fp.setDTDHandler( dtdhandler );
      if ( resolver != null )
        fp.setEntityResolver( resolver );
    }
  }

  //
  // SAX2 (org.xml.sax.XMLReader) methods

  public void setContentHandler(org.xml.sax.ContentHandler h) {
    // This is forwarded even when null, so clearing a handler here also clears it on the fallback.
    handler = h;
    if ( fallbackParser != null )
      fallbackParser.setContentHandler( h );
  }

  public org.xml.sax.ContentHandler getContentHandler() {
    return handler;
  }

  public void setErrorHandler(org.xml.sax.ErrorHandler eh) {
    errhandler = eh;
    if ( fallbackParser != null )
      fallbackParser.setErrorHandler( eh );
  }

  public org.xml.sax.ErrorHandler getErrorHandler() {
    return errhandler;
  }

  public void setDTDHandler(org.xml.sax.DTDHandler dh) {
    dtdhandler = dh;
    if ( fallbackParser != null )
      fallbackParser.setDTDHandler( dh );
  }

  public org.xml.sax.DTDHandler getDTDHandler() {
    return dtdhandler;
  }

  public void setEntityResolver(org.xml.sax.EntityResolver er) {
    resolver = er;
    if ( fallbackParser != null )
      fallbackParser.setEntityResolver( er );
  }

  public org.xml.sax.EntityResolver getEntityResolver() {
    return resolver;
  }

  public void setProperty(String name, Object value)
         throws org.xml.sax.SAXNotSupportedException,
                org.xml.sax.SAXNotRecognizedException {
    // No properties are supported. Every name is rejected, both on set and on get.
    throw new org.xml.sax.SAXNotRecognizedException(
      getClass().getName() + " does not recognize property " + name
    );
  }

  public Object getProperty(String name)
         throws org.xml.sax.SAXNotSupportedException,
                org.xml.sax.SAXNotRecognizedException {
    throw new org.xml.sax.SAXNotRecognizedException(
      getClass().getName() + " does not recognize property " + name
    );
  }

  public void setFeature(String name, boolean value)
         throws org.xml.sax.SAXNotSupportedException,
                org.xml.sax.SAXNotRecognizedException {
    // Only the fixed setup is accepted: namespaces on and namespace-prefixes off, as getFeature
    // reports. Asking to change either throws SAXNotSupportedException, and any other name throws
    // SAXNotRecognizedException. A null name throws NullPointerException.
    if ( name.equals( "http://xml.org/sax/features/namespaces" ) )
      if ( value )
        return;
      else
        throw new org.xml.sax.SAXNotSupportedException(
          getClass().getName()
          + " does not support setting feature "
          + name
          + " to "
          + value
        );
    else if ( name.equals( "http://xml.org/sax/features/namespace-prefixes" ) )
      if ( !value )
        return;
      else
        throw new org.xml.sax.SAXNotSupportedException(
          getClass().getName()
          + " does not support setting feature "
          + name
          + " to "
          + value
        );
    else
      throw new org.xml.sax.SAXNotRecognizedException(
        getClass().getName()
        + " does not recognize feature "
        + name
      );
  }

  public boolean getFeature(String name)
         throws org.xml.sax.SAXNotRecognizedException {
    if ( name.equals( "http://xml.org/sax/features/namespaces" ) )
      return true;
    else if ( name.equals( "http://xml.org/sax/features/namespace-prefixes" ) )
      return false;
    else
      throw new org.xml.sax.SAXNotRecognizedException(
        getClass().getName()
        + " does not recognize feature "
        + name
      );
  }

  public void parse(org.xml.sax.InputSource unused)
         throws org.xml.sax.SAXException, java.io.IOException {
    // A NullSource always plays, even when a fallback is set. Any other source, null included,
    // plays only when there is no fallback.
    if ( (fallbackParser == null) || (unused instanceof NullSource) )
      play();
    else
      fallbackParser.parse( unused );
  }

  public void parse(String systemId)
         throws org.xml.sax.SAXException, java.io.IOException {
    // There is no NullSource test here. With a fallback set, every system ID goes to it.
    if ( fallbackParser == null )
      play();
    else
      fallbackParser.parse( systemId );
  }

  /**
   * One should implement this method to notify the SAX event handlers
   * (both {@link org.xml.sax.ContentHandler ContentHandler} and
   * {@link org.xml.sax.ErrorHandler ErrorHandler})
   * subscribed to an instance of this class.
   */

  public abstract void play()
         throws org.xml.sax.SAXException;

}
