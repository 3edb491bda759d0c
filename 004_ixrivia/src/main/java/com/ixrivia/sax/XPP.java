/*
 * Runs XSL transformations through one shared processor: the constructor installs the given SAX2
 * reader, wrapped as a legacy parser, then loads the stylesheet, and each parse call attaches its
 * output handler before transforming one source.
 */
package com.ixrivia.sax;

/**
 * XPP interface for SAX2 input XML.
 * This class provides a wrapper around the XSLProcessorImpl class.
 *
 * @see com.jclark.xsl.sax.XSLProcessorImpl
 */
public class XPP {

  protected com.jclark.xsl.sax.XSLProcessorImpl xt = new com.jclark.xsl.sax.XSLProcessorImpl();

  public XPP( org.xml.sax.XMLReader reader, org.xml.sax.InputSource stylesheet )
         throws java.io.IOException, org.xml.sax.SAXException {

    setXMLReader( reader );
    xt.loadStylesheet( stylesheet );
  }

  public void setErrorHandler( org.xml.sax.ErrorHandler eh ) {
    xt.setErrorHandler( eh );
  }

  public void parse(org.xml.sax.InputSource src,
                    org.xml.sax.ContentHandler handler)
         throws java.io.IOException, org.xml.sax.SAXException {
    xt.setDocumentHandler(new HandlerAdapter(handler));
    xt.parse(src);
  }

  public void setXMLReader(org.xml.sax.XMLReader reader) throws org.xml.sax.SAXException {
    // The adapter registers itself as the reader's content handler and throws SAXException if a
    // configured entity resolver class cannot be created.
    xt.setParser(new XMLReaderAdapter(reader));
  }

}
