package com.ixrivia.sax;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A parser that parses with another one and keeps a copy of the content
 * events it delivers. After each parse, getCC() returns the copy, which can
 * be played again to other handlers without reading the input a second time.
 */
public class CarbonCopyParser extends XMLFilterImpl
{
    private SAXStorage cc = null;

    /**
     * Constructor.
     * @param parser the parser that does the work
     */
    public CarbonCopyParser (XMLReader parser)
    {
	super (parser);
    }

    /**
     * Parses the input, passing the events to the content handler and to a new copy.
     */
    public void parse (org.xml.sax.InputSource input) throws SAXException, IOException
    {
	cc = new SAXStorage ();
	ContentHandler h = getContentHandler ();
	setContentHandler (new Fork (cc, h));
	try
	    {
		super.parse (input);
	    }
	finally
	    {
		setContentHandler (h);
	    }
    }

    /**
     * @return the events of the last parse
     */
    public SAXStorage getCC ()
    {
	return cc;
    }
}
