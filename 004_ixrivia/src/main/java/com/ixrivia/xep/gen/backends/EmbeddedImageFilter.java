/*
 * Sits between a producer of xep-namespace events and another ContentHandler, forwarding every
 * event to it while logging the generation pass and page numbers. For image elements it remembers
 * the src of each image that carries an id. When a later image carries only an id-ref, it adds the
 * remembered src to a copy of that image's attributes, so the downstream handler sees a plain
 * source.
 */
package com.ixrivia.xep.gen.backends;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Filter in front of a backend handler.
 * This filter resolves id references to image resources,
 * by rewriting <xep:image> attributes as necessary.
 */
public class EmbeddedImageFilter implements ContentHandler {
	private static final String XEPURI = "http://www.ixrivia.com/XEP/xep";
	private final ContentHandler parent;
	private final Logger logger;
	/**
	 * Maps each image id to its src; a later duplicate id overwrites the entry, so id-refs after
	 * it get the newer src.
	 */
	private Hashtable imagetable = new Hashtable();
	
	public EmbeddedImageFilter(ContentHandler h, Logger l) {
		parent = h;
		logger = l;
	}

	/**
	 * Opens the generate log state before forwarding, and endDocument closes it after the parent
	 * finishes, so all logging done by the parent nests inside it.
	 */
	public void startDocument() throws SAXException {
		logger.openState("generate");		
		if (parent instanceof H4base) logger.event("output-format", ((H4base)parent).outFormat());
		parent.startDocument();
	}

	public void endDocument() throws SAXException {
		parent.endDocument();
		logger.closeState("generate");
	}

	public void startElement(String uri, String name, String qname, Attributes attrs) throws SAXException {
		if (XEPURI.equals(uri)) {
			if (name.equals("page"))
				logger.event("page-number", attrs.getValue("page-number"));
			else
				if (name.equals("image")) {
					String id = attrs.getValue("id");
					String idref = attrs.getValue("id-ref");
					// An id takes precedence over an id-ref on the same element, and the element
					// with the id must come earlier in the stream for the reference to resolve.
					if (id!=null)
						imagetable.put(id, attrs.getValue("src"));
					else
						if (idref!=null) {
							String src = (String)imagetable.get(idref);
							// An unknown reference is logged as an error and the element still
							// passes through.
							if (src==null)
								logger.error("Unresolved image reference: id-ref=\""+idref+'\"');
							AttributesImpl attrscopy = new AttributesImpl(attrs);
							attrscopy.addAttribute("", "src", "src", "CDATA", src);
							attrs = attrscopy;
						}
				}
		}
		// Elements are forwarded under the xep URI whatever namespace they arrived with.
		parent.startElement(XEPURI, name, qname, attrs);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		parent.characters(ch, start, length);
	}

	public void endElement(String uri, String name, String qname) throws SAXException {
		parent.endElement(uri, name, qname);
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		parent.startPrefixMapping(prefix, uri);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		parent.endPrefixMapping(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		parent.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		parent.processingInstruction(target, data);
	}

	public void skippedEntity(String name) throws SAXException {
		parent.skippedEntity(name);
	}

	public void setDocumentLocator(Locator locator) {
		parent.setDocumentLocator(locator);
	}

}
