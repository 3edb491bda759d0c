package com.ixrivia.xpslib;

import com.ixrivia.xep.gen.backends.H4XPS;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Content handler that passes the first page of an XEPOUT image to the XPS generator.
 */
public class XEPOUTImageHandler implements ContentHandler
{
    // external variables
    private H4XPS ch = null;
    /**
     * Counts page elements that have ended. Once it is nonzero, further start elements are
     * dropped.
     */
    private int page = 0;
	private float xepoutScaleX = 0, xepoutScaleY = 0;
	private float xepoutX = 0, xepoutY = 0;
	private float xepoutW = 0, xepoutH = 0;
	private int openCanvases = 0;
	private XPSDocument XPSGenerator = null;
	
    /** Creates a content handler for an XEPOUT image */
    public XEPOUTImageHandler(H4XPS ch, XPSDocument gen)
    {
		this.ch = ch;
		XPSGenerator = gen;
    }

  /** Start document */
  public void startDocument()
      throws SAXException {
  }

  /** End document */
  public void endDocument()
      throws SAXException {
  }

  /** Start processing instruction */
  public void processingInstruction(java.lang.String target, java.lang.String data) throws SAXException {
  }

  /** Characters */
  public void characters(char[] ch, int start, int length)
  		throws SAXException {
  }

  /** Ignorable whitespace */ 
  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException{
  }

  /** Skipped entity */
    public void skippedEntity(java.lang.String name) {
    }

    /** Start prefix mapping */
    public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) {
    }

    /** End prefix mapping */
    public void endPrefixMapping(java.lang.String prefix) {
    }

    /** Set document locator */
    public void setDocumentLocator(Locator locator) {
    }

    /** Start element. */
    public void startElement(java.lang.String namespaceURI, String localName,
           String rawName, Attributes atts)
        throws SAXException {
      // Names and namespace are compared case-insensitively. Any element outside the XEP namespace
      // aborts parsing.
      if (!namespaceURI.equalsIgnoreCase(ch.XEPURI) ) {
  	    throw new SAXException( "Element in an XEPOUT image is not in the XEP namespace (" + ch.XEPURI + ")" );
      }
      if (localName.equalsIgnoreCase("document")) {
    	return;  
      } else if (page > 0) {
      	return;
      } else if (localName.equalsIgnoreCase("page")) {
		// Start of new page: get page attributes, clip page, save canvas count to force
		// close to the same number of canvases on /page
      	openCanvases = XPSGenerator.getOpenCanvasesCount();
      	// Both height and width are required; a missing one throws before any clip is started.
      	if (atts.getValue("height")!=null) {
      		xepoutH = H4XPS.parseLength( atts.getValue("height") );
      	} else {	
      		throw new XEPOUTImageParseException("Attribute 'height' is null.");
      	}
    	
        if (atts.getValue("width")!=null) {
            xepoutW = H4XPS.parseLength( atts.getValue("width") );
        } else {
            throw new XEPOUTImageParseException("Attribute 'width' is null.");
        }
              
        // The clip is the page rectangle from the origin, so content outside the first page's size
        // is cut off.
        XPSGenerator.startClip(0f,0f,xepoutW,xepoutH);
      } else if (localName.equalsIgnoreCase("image")) {
		// pass the image on with a nocache attribute added
    	AttributesImpl at = new AttributesImpl( atts );
      	// A copy is changed, so the parser's attributes stay untouched.
      	at.addAttribute("","nocache","nocache","CDATA","0");
      	if (ch!=null) {
      		ch.startElement(ch.XEPURI,localName,ch.XEPURI + ":" + localName, at);
      	}
      } else {
		// In all other cases continue with default handling of all elements: 
      	// e.g. pass the element down to the generator
      	if (ch!=null) {
      		ch.startElement(ch.XEPURI,localName,ch.XEPURI + ":" + localName, atts);
      	}
      }
    }

    /** End element */
    public void endElement(java.lang.String namespaceURI, String localName, String rawName)
        throws SAXException {
		if (!namespaceURI.equalsIgnoreCase(ch.XEPURI) ) {
			throw new SAXException( "Element in a XEPOUT image is not in the XEP namespace (" + ch.XEPURI + ")" );
		}
		if (localName.equalsIgnoreCase("document")) {
    		return;	
		} else if (page > 0) {
			return;
		} else if (localName.equalsIgnoreCase("page")) { 
			// openCanvases now holds how many canvases the page left open. For example, 3 at page
			// start and 5 now closes 2, restoring the depth the generator had before the page.
			openCanvases = XPSGenerator.getOpenCanvasesCount()-openCanvases;
			for (int i=0; i<openCanvases; i++) {
				XPSGenerator.closeCanvas();
			}
			XPSGenerator.endClip();
			page++; 
		} else {
			if (ch!=null) {
				ch.endElement(ch.XEPURI,localName,ch.XEPURI + ":" + localName);
			}
		}
    }
}
