package com.ixrivia.sax;

import com.ixrivia.util.URLSpec;
import com.ixrivia.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Converts JAXP sources to an input source and a SAX XML reader.
 * Conversion is based on <code>instanceof</code>.
 * <ul>
 *   <li>Classes <code>SAXSource</code>, <code>DOMSource</code> and
 *       <code>StreamSource</code> are known and are converted</li>
 *   <li>No attempt is made to convert other classes</li>
 *   <li>Instances of class <code>InputStream</code> must be closed {@link #stream after parsing}</li>
 * </ul>
 */

public class JAXPSourceConverter
{
    /** 
     * If conversion produces a byte stream that needs to be closed,
     * it points to the stream. Closing is the responsibility of the
     * caller */
    public InputStream stream = null;
    /** Input source to be parsed. */
    public org.xml.sax.InputSource source = null;
    /**
     * XML reader: taken from the <code>javax.xml.transform.sax.SAXSource</code>,
     * a DOM walker for the <code>javax.xml.transform.dom.DOMSource</code>,
     * or a default reader.
     */
    public XMLReader parser = null;
    
    /**
     * Converts JAXP source.
     */
    public JAXPSourceConverter (Source jaxpsrc) throws SAXException, IOException
    {
	String sysID = jaxpsrc.getSystemId ();
	// Without a system id, a URL for a file named "untitled" is used, which gives relative
	// references a base.
	if (sysID == null)
	    sysID = URLUtil.toURL (new File ("untitled")).toExternalForm ();
	if (jaxpsrc instanceof SAXSource)
	    {
		SAXSource saxsrc = (SAXSource) jaxpsrc;
		// The SAX source's input source is used as given. The default system id above is not
		// applied to it.
		source = saxsrc.getInputSource ();
		parser = saxsrc.getXMLReader (); // may be null
	    }
	else
	if (jaxpsrc instanceof DOMSource)
	    {
		DOMSource domsrc = (DOMSource) jaxpsrc;
		source = new NullSource (sysID);
		// The events come from the DOM node through the walker, not from parsing the source.
		parser = new DOMWalker (domsrc.getNode ());
	    }
	else
	if (jaxpsrc instanceof StreamSource)
	    {
		StreamSource streamsrc = (StreamSource) jaxpsrc;
		source = new com.ixrivia.sax.InputSource (sysID);
		// The constructor opens a data: or resource: system id itself; that stream is recorded
		// for the caller to close.
		stream = source.getByteStream ();
		// Precedence: the caller's byte stream first, then its reader, then its system id. A
		// stream supplied by the caller stays the caller's to close.
		if (streamsrc.getInputStream () != null)
		    // this one is not closed
		    source.setByteStream (streamsrc.getInputStream ());
		else
		if (streamsrc.getReader () != null)
		    source.setCharacterStream (streamsrc.getReader ());
		else
		if (streamsrc.getSystemId () != null)
		    {
			URLSpec url = new URLSpec (streamsrc.getSystemId ());
			// The system id is sysID, so a stream the constructor opened is already the one to read.
			if (stream == null)
			    source.setByteStream (stream = url.openStream ());
		    }
		else
		    throw new IOException ("No meaningful data in a StreamSource");
	    }
	// A SAXSource without a reader, and any Source type not listed, gets the default reader. For
	// an unlisted type, source stays null.
	if (parser == null)
	    parser = XMLReaderFactory.createXMLReader ();
    }
}
