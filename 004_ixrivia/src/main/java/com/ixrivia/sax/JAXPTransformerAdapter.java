/*
 * Makes a JAXP Transformer usable wherever a SAX XMLReader is expected. Setters store the handlers
 * and the resolver, and the getters return them unchanged. Each parse builds a fresh underlying
 * reader, runs the input through the wrapped transformer, and delivers the transformed output as
 * SAX events to the stored content handler. Feature queries report a fixed namespace-aware setup,
 * and no properties are recognized. The content handler is read only when parse runs, so it must
 * be set before that call.
 */
package com.ixrivia.sax;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 *
 * Adapts a JAXP Transformer into an XMLReader
 */
public class JAXPTransformerAdapter implements XMLReader {


	/**
	 * The transformer
	 */
	protected Transformer transformer = null;


 	/**
	 * The SAX content handler for the output
	 */
	protected ContentHandler handler = null;


 	/**
	 * The SAX error handler
	 */
	protected ErrorHandler errhandler = null;


 	/**
	 * The SAX DTD handler
	 */
	protected DTDHandler dtdhandler = null;


 	/**
	 * The SAX entity resolver
	 */
	protected EntityResolver resolver = null;


	/**
	 * Wraps the given transformer
	 */
	public JAXPTransformerAdapter(Transformer t) {
		// The same transformer instance is reused by every later parse call on this adapter.
		transformer = t;
	}


	/*
	 * XMLReader implementation follows
	 */


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public void setContentHandler(ContentHandler h) {
		handler = h;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public ContentHandler getContentHandler() {
		return handler;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public void setErrorHandler(ErrorHandler eh) {
		errhandler = eh;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public ErrorHandler getErrorHandler() {
		return errhandler;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public void setDTDHandler(DTDHandler dh) {
		dtdhandler = dh;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public DTDHandler getDTDHandler() {
		return dtdhandler;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public void setEntityResolver(EntityResolver er) {
		resolver = er;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public EntityResolver getEntityResolver() {
		return resolver;
	}


	/**
	 * @see org.xml.sax.XMLReader
	 * No properties are supported.
	 */
	public void setProperty(String name, Object value) throws SAXNotSupportedException, SAXNotRecognizedException {
		// Every property name is rejected, so callers that probe properties must catch
		// SAXNotRecognizedException.
		throw new SAXNotRecognizedException(getClass().getName() + " does not recognize property " + name);
	}


	/**
	 * @see org.xml.sax.XMLReader
	 * No properties are supported.
	 */
	public Object getProperty(String name) throws SAXNotSupportedException, SAXNotRecognizedException {
		throw new SAXNotRecognizedException(getClass().getName() + " does not recognize property " + name);
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public void setFeature(String name, boolean value) throws SAXNotSupportedException, SAXNotRecognizedException {
		// Namespace processing is always on: asking for true is accepted as a no-op, while false
		// throws SAXNotSupportedException.
		if (name.equals("http://xml.org/sax/features/namespaces")) {
			if (value) return;
			throw new SAXNotSupportedException(getClass().getName() + " does not support setting feature " + name + " to " + value);
		}
		// Prefix reporting is always off, the mirror of the namespaces rule: false is accepted,
		// true throws.
		if (name.equals("http://xml.org/sax/features/namespace-prefixes")) {
			if (!value) return;
			throw new SAXNotSupportedException(getClass().getName() + " does not support setting feature " + name + " to " + value);
		}
		throw new SAXNotRecognizedException(getClass().getName() + " does not recognize feature " + name);
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException {
		// These report the same fixed values that setFeature accepts without error.
		if (name.equals("http://xml.org/sax/features/namespaces")) return true;
		if (name.equals("http://xml.org/sax/features/namespace-prefixes")) return false;
		throw new SAXNotRecognizedException(getClass().getName() + " does not recognize feature " + name);
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public void parse(String systemId) throws SAXException {
		// The system id is wrapped in an InputSource so both overloads share one parsing path.
		parse(new org.xml.sax.InputSource(systemId));
	}


	/**
	 * @see org.xml.sax.XMLReader
	 */
	public void parse(org.xml.sax.InputSource src) throws SAXException {
		try {
			// A new reader is created on every call, so no parser state carries over between
			// parses.
			XMLReader parser = XMLReaderFactory.createXMLReader();
			// The transformer reads from the new reader and writes its result into the stored
			// content handler.
			transformer.transform(new SAXSource(parser, src), new SAXResult(handler));
		} catch (TransformerException e) {
			// Transformer failures are wrapped so that callers only ever see SAXException, as the
			// XMLReader signature requires.
			throw new SAXException(e);
		}
	}


}
