/*
 * Forwards SAX events to a ConfigHandler along with a context table holding the current base URL
 * under "base" and the current document name under "document". Each element pushes a clone of its
 * parent's context and pops it at its end, so xml:base changes reach only that element and its
 * descendants. An element carrying href is replaced by the document it points to, parsed by a
 * nested reader that feeds events back into this same adapter. That document's root must match the
 * referring element's name and namespace.
 */
package com.ixrivia.sax;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.Stack;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.net.MalformedURLException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandlerAdapter extends DefaultHandler
{
    private final ConfigHandler handler;

    private final Stack contextStack = new Stack ();

    private final URLSpec doc;

    private boolean insideHref = false;

    /**
     * Set while an href target is being parsed; the next startElement, which is that document's
     * root, must carry this name and namespace, and then both are cleared.
     */
    private String expectedElementName = null;
    private String expectedNamespaceURI = null;

    /**
     * Counts startDocument calls from nested parses, so only the outermost document reaches the
     * handler's startDocument and endDocument; included documents add no document events of their
     * own.
     */
    private int nestedFragments = 0;

    private Hashtable peekContext () throws SAXException
    {
	if (contextStack.isEmpty ())
	    throw new SAXException ("Context stack underflow; probably bad order of calls to SAX ContextHandler");
	return (Hashtable) (contextStack.peek ());
    }
    
    public ConfigHandlerAdapter (final ConfigHandler h, final URLSpec d)
    {
	handler = h;
	doc = d;
    }

    public void startDocument () throws SAXException 
    {
	if (nestedFragments++ == 0)
	    {
		Hashtable firstContext = new Hashtable ();
		firstContext.put ("base", doc);
		firstContext.put ("document", doc.toString ());
		contextStack.push (firstContext);
		handler.startDocument (firstContext);
	    }
    }

    public void endDocument () throws SAXException
    {
	if (--nestedFragments == 0)
	    {
		handler.endDocument (peekContext ());
		contextStack.pop ();
		if (!contextStack.isEmpty ())
		    throw new SAXException ("Context stack is not empty after the end of the document is reached; probably bad order of calls to SAX ContextHandler");
	    }
    }
    
    public void startElement (String uri, String name, String qname, Attributes attrs) throws SAXException
    {
	if (insideHref)
	    throw new SAXException ("Elements with 'href' attribute must be empty");
	Hashtable thisContext = peekContext ();
	if (expectedElementName != null)
	    {
		if (!expectedElementName.equals (name))
		    throw new SAXException ("In remote fragment " + thisContext.get ("document") + ", root element '" + name + "' does not match the referring element '" + expectedElementName + "'");
		if (!expectedNamespaceURI.equals (uri))
		    throw new SAXException ("In remote fragment " + thisContext.get ("document") + ", root namespace '" + uri + "' does not match the referring element namespace '" + expectedNamespaceURI + "'");
		expectedElementName = null;
		expectedNamespaceURI = null;
	    }
	// Cloned, not shared, so the base changes below apply only to this element and its
	// descendants.
	Hashtable nextContext = (Hashtable) (thisContext.clone ());
	contextStack.push (nextContext);
	try
	    {
		String hrefAttr = attrs.getValue ("href");
		if (hrefAttr == null)	// not an <include>
		    {
			// An xml:base value is resolved by URLSpec against the inherited base.
			String baseAttr = attrs.getValue ("http://www.w3.org/XML/1998/namespace", "base");
			if (baseAttr != null)
			    {
				URLSpec nextBase = new URLSpec ((URLSpec) (nextContext.get ("base")), baseAttr);
				nextContext.put ("base", nextBase);
			    }
			handler.startElement (uri, name, qname, attrs, nextContext);
		    }
		else // href = include
		    {
			// The referring element itself is not forwarded; the included root element stands in
			// its place, started and ended by the nested parse.
			expectedElementName = name;
			expectedNamespaceURI = uri;
			URLSpec href = new URLSpec ((URLSpec) (nextContext.get ("base")), hrefAttr);
			nextContext.put ("base", href);
			nextContext.put ("document", href.toString ());
			XMLReader reader = XMLReaderFactory.createXMLReader ();
                        reader.setContentHandler (this);
			reader.parse (new com.ixrivia.sax.InputSource (href));
			// Set only after the nested parse returns, so the included content is accepted, while
			// anything the referring element contains afterwards is rejected.
			insideHref = true;
		    }
	    }
	catch (MalformedURLException mue)
	    {
		throw new SAXException (mue);
	    }
	catch (IOException ioe)
	    {
		throw new SAXException (ioe);
	    }
    }

    public void endElement (String uri, String name, String qname) throws SAXException
    {
	// The referring element's end is dropped because its start never reached the handler; the pop
	// below still removes the context pushed for it.
	if (insideHref)
	    insideHref = false;
	else
	    handler.endElement (uri, name, qname, peekContext ());
	contextStack.pop ();
    }

    public void characters (char[] text, int offset, int length) throws SAXException
    {
	if (insideHref)
	    throw new SAXException ("Elements with 'href' attribute must be empty");
	handler.characters (text, offset, length, peekContext ());
    }
    
    public void processingInstruction (String target, String data) throws SAXException
    {
	if (insideHref)
	    throw new SAXException ("Elements with 'href' attribute must be empty");
	handler.processingInstruction (target, data, peekContext ());
    }    
}
