package com.ixrivia.graphics;

import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * RenderX image, XML image.
 *
 */
public abstract class XMLVectorImage extends VectorImage
{
	/**
	 * Subclasses implement the actual parse. The no-argument parse() calls this with a fresh
	 * reader and an input source whose system id is already set.
	 */
	public abstract void parse(XMLReader parser, InputSource input) throws IOException, ImageFormatException, SAXException;	

	/**
	 * Parse XML image.
	 */
	public final void parse() throws IOException, ImageFormatException
	{
		// SAX failures are rethrown as ImageFormatException carrying the mimetype. IOException
		// from opening or reading the stream passes through unchanged.
		try { 
			XMLReader parser=XMLReaderFactory.createXMLReader();
			InputStream instream=openImageStream();
			try {
				com.ixrivia.sax.InputSource in=new com.ixrivia.sax.InputSource(instream);
				// SAX resolves relative references inside the document against this system id. It
				// may be null when the source scheme is not 1, 2 or 3.
				in.setSystemId(getSourceId());
				parse(parser, in);
			} finally {
				// The stream is closed here even when parsing throws. The reader is created before
				// the stream is opened, so a failure to create the reader leaves nothing open.
				instream.close();
			}
		} 
		catch(SAXException e) { throw new ImageFormatException(e.toString(), mimetype); }		
	}

	/**
	 * Returns the image tree according to image type from image source
	 * using XML SAX-parser and SVG level parameters.
	 * @param		parser					low-level SAX2 parser object.
	 * @param		input					SAX input source.
	 * @param		imageType				image type.
	 * @param		usingSvgLevelParams		SVG level parameters.
	 */
	public ImageTree getImageTree(XMLReader parser, InputSource input, int imageType, SvgLevelParams usingSvgLevelParams) throws IOException, ImageFormatException, SAXException {
		// By default vector rendering is refused. Image types that can build a tree override this
		// method.
		throw new ImageFormatException("Vector rendering of " + mimetype+" not supported", mimetype);
	}

	/**
	 * Returns the image tree according to image type from image source 
	 * using XML SAX-parser and SVG level parameters.
	 * @param		imageType				image type.
	 * @param		usingSvgLevelParams		SVG level parameters.
	 * @return an image tree from vector image.
	 * @exception java.io.IOException when file access/network error occurred.
	 * @exception ImageFormatException when image format exception occured.
	 */
	public final ImageTree getImageTreeByType(int imageType, SvgLevelParams usingSvgLevelParams) throws IOException, ImageFormatException
	{
		try { 
			XMLReader parser=XMLReaderFactory.createXMLReader();
			ImageTree result=null;
			InputStream instream=openImageStream();
			try {
				com.ixrivia.sax.InputSource in=new com.ixrivia.sax.InputSource(instream);
				in.setSystemId(getSourceId());
				result=getImageTree(parser, in, imageType, usingSvgLevelParams);
			} finally {
				instream.close();
			}
			return result;
		} 
		catch(SAXException e) { e.printStackTrace(); throw new ImageFormatException(e.toString(), mimetype); }
	}

	/**
	 * Returns an image tree from image source using XML SAX-parser.
	 * @return an image tree from vector image.
	 * @exception java.io.IOException when file access/network error occurred.
	 * @exception ImageFormatException when image format exception occured.
	 */
	public final ImageTree getImageTree() throws IOException, ImageFormatException { 
		// Passes null SVG level parameters, so overrides of getImageTree must accept null.
		return getImageTreeByType(VectorImage.IMAGE_TYPE_DEFAULT, null);
	}

	/**
	 * Returns the relative system identifyer.
	 * @exception MalformedURLException when the source is malformed (invalid filename or URL).
	 */
	private final String getSourceId() throws MalformedURLException
	{
		// Stays null for any scheme other than 1, 2 or 3.
		String srcid=null;
		switch(source.scheme) {
			// With a base, the id is the base text with ".data" appended. Without a base, the
			// source text itself is used.
			case 1:
				URLSpec srcbase=source.getBase();
				if(srcbase!=null)
					srcid=srcbase.toString()+".data";
				else
					srcid=source.toString();
				break;
			case 2:		// resource: keep only the last path component
				String resName=source.resource;
				// For example, "img/logo.svg" becomes "logo.svg". A name with no '/' is kept
				// whole.
				int lastSep=resName.lastIndexOf('/');
				if(lastSep!=-1)
					resName=resName.substring(lastSep+1);
				srcid=new URLSpec(resName).toString();					
				break;
			case 3:
				srcid=source.toString();
				break;
		}
		return srcid;
	}
}
