package com.ixrivia.sax;

import com.ixrivia.util.URLSpec;
import com.ixrivia.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Specifies an XML document input source.
 * An extension of {@link org.xml.sax.InputSource SAX input source}
 * that accepts a URLSpec instead of a string in the constructor.
 */
public class InputSource extends org.xml.sax.InputSource
{
    /** 
     * Constructs an object with <code>systemId</code> set to null. 
     * The ensuing calls to <code>set...</code> methods provide the real
     * values.
     */
    public InputSource ()
    {
	super ();
    }

    /**
     * Converts <code>systemId</code> to the internal URL format.
     * The constructor calls {@link com.ixrivia.util.URLSpec#URLSpec(java.lang.String)}.
     */
    public InputSource (String systemId) throws IOException
    {
	// Parses the string into a URLSpec, so the same stream handling as below applies.
	this (new URLSpec (systemId));
    }

    /**
     * Constructs an object given a URL.
     * Sets the byte stream, if necessary.
     */
    public InputSource (URLSpec src) throws IOException
    {
	this ();
	String sysID = src.toString ();
	if ("file".equalsIgnoreCase (src.getProtocol ()))
	    sysID = URLUtil.urlDecode (sysID);
	setSystemId (src.toString ());
	// For any scheme value other than 3, the stream is opened during construction, so an
	// IOException can occur before parsing starts.
	if (src.scheme != 3)
	    setByteStream (src.openStream ());
    }
    
    /**
     * Constructs an object with a byte stream. 
     * See {@link org.xml.sax.InputSource#InputSource(InputStream)}.
     */
    public InputSource (InputStream bytestream)
    {
	super (bytestream);
    }

    /**
     * Constructs an object with a character stream. 
     * See {@link org.xml.sax.InputSource#InputSource(Reader)}.
     */
    public InputSource (Reader charstream)
    {
	super (charstream);
    }
}
