/*
 * Serializes incoming SAX events as XML to the output stream held by H4base, putting each tag on
 * its own line. The only option setOption recognises turns on image embedding. With it on, the
 * first image with a given src gets an id image1, image2 and so on, and non-scheme-1 data is
 * inlined as a base64 data URL. Later images with the same src get only an id-ref, which
 * EmbeddedImageFilter turns back into a src. startDocument must run before other events, because
 * it creates the serializer.
 */
package com.ixrivia.xep.gen.backends;

import com.ixrivia.sax.Serializer;
import com.ixrivia.util.Base64OutputStream;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Generator backend that writes XEP. */
public class H4XEP extends H4base {
	private static final String XEPURI = "http://www.ixrivia.com/XEP/xep";

	private Serializer serializer = null;
	
//	Options:
	
	/** If <code>true</code>, images whose source is not of scheme 1 are embedded into XEP as base64-encoded data URLs,
	* and repeated images are written as references to the first occurrence by id. Default is <code>false</code>.
	*/
	private boolean EMBED_IMAGES;
	protected void resetDefaultOptions() {
		EMBED_IMAGES = false;
	}
	protected void setOption(String name, String value) {
		if ("EMBED_IMAGES".equals(name)) {
			// Values are matched case-insensitively after trimming. true/yes and false/no are
			// accepted; anything else leaves the option unchanged and logs a warning.
			value = value.trim().toLowerCase();
			if ("true".equals(value) || "yes".equals(value))
				EMBED_IMAGES = true;
			else
			if ("false".equals(value) || "no".equals(value))
				EMBED_IMAGES = false;
			else
				session.warning("Invalid EMBED_IMAGES value: "+value+"; setting ignored");
		} else
			session.warning("Unrecognized XEP output option "+name+": setting ignored");
	}
	
	public static void init() {
	}

	/** Construct a <code>H4XEP</code> instance. 
	* @param out the <code>OutputStream</code> that will receive the generated document.
	* @param session the error and exception handler for this session.
	* @param properties backend options.
	*/
	public H4XEP(OutputStream out, Session session, Properties properties) throws IOException {
		super(out, session, properties);
	}
	
	/** @return "<i>xep</i>" */
	public String outFormat() {
		return "xep";
	}

	///Prefix for all XEP-specific properties
	protected String getPropertyPrefix() {
		return "com.ixrivia.xep.H4XEP.";
	}

	protected String getProcessingInstructionPrefix() {
		return "xep-out-";
	}
	public void processingInstruction(String target, String data) throws SAXException {
		super.processingInstruction(target, data);
		// H4base handles the instruction first, then it is copied to the output followed by a
		// newline.
		serializer.processingInstruction(target, data);
		serializer.ignorableWhitespace("\n".toCharArray(), 0, 1);
	}
	public void startDocument() throws SAXException {
		super.startDocument();
		// The serializer is created once and reused if startDocument is called again on the same
		// instance.
		if (serializer == null)
			try {
				serializer = new Serializer(outstream);
			} catch (IOException ex) {
				throw new SAXException(ex);
			}
		serializer.startDocument();
	}
	private final Hashtable imageIndex = new Hashtable();
	private int imageno = 0;
	public void startElement(String uri, String name, String qname, Attributes attrs) throws SAXException {
		String imagedata = null;
		// newline is true only right after an end tag, which already wrote a line break; otherwise
		// a break is written here. For <a><b/></a> this puts each of the four tags on its own
		// line.
		if (! newline) serializer.ignorableWhitespace("\n".toCharArray(), 0, 1);
		if (XEPURI.equals(uri))
			if (name.equals("image"))
				if (EMBED_IMAGES) {
					try {
						attrs = embedImage(attrs);
					} catch (IOException ex) {
						// On a read failure attrs keeps its original value, so the image is still
						// written with its unembedded src.
						session.exception("Error processing image", ex);
					}
				}
		
		serializer.startElement(XEPURI, name, qname, attrs);
		newline = false;
	}
	public void characters(char[] ch, int start, int length) throws SAXException {
		serializer.characters(ch, start, length);
	}
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		serializer.ignorableWhitespace(ch, start, length);
	}
	private boolean newline = false;
	public void endElement(String uri, String name, String qname) throws SAXException {
		serializer.endElement(uri, name, qname);
		serializer.ignorableWhitespace("\n".toCharArray(), 0, 1);
		newline = true;
	}
	public void endDocument() throws SAXException {
		serializer.endDocument();
		super.endDocument();
	}
	
	// Replaces a repeated image source by an id-ref; otherwise embeds the data (scheme other than 1) and assigns a new id.
	private Attributes embedImage(Attributes attrs) throws IOException {
		AttributesImpl attscopy = new AttributesImpl(attrs);
		int pos = attscopy.getIndex("src");
		// Without a src there is nothing to key or embed, so the original attributes are returned
		// unchanged.
		if (pos==-1) {
			session.error("No source specified for an image");
			return attrs;
		}
		String src = attscopy.getValue(pos);
		// Keys are the src text as written, before it is resolved against base.
		String idref = (String)imageIndex.get(src);
		if (idref!=null) {
			// The src attribute is renamed in place to id-ref and given the first occurrence's id,
			// so the data is written only once.
			attscopy.setQName(pos, "id-ref");
			attscopy.setLocalName(pos, "id-ref");
			attscopy.setValue(pos, idref);
			return attscopy;
		}
		String base = attscopy.getValue("base");
		// A relative src is resolved against the element's base attribute when one is present.
		URLSpec srcURL = (base==null)? new URLSpec(src) : new URLSpec(new URLSpec(base), src);
		if (srcURL.scheme != 1) {
			String mimetype = attscopy.getValue("type");
			if (mimetype == null) mimetype = "application/octet-stream";
			InputStream in = session.config.cache.openStream(srcURL, session);
			StringWriter datawriter = new StringWriter();
			try {
				datawriter.write("data:"+mimetype+";base64,");
				OutputStream base64 = new Base64OutputStream(datawriter);
				byte[] buf = new byte[8192];
				int len = 0;
				while ((len = in.read(buf)) != -1)
					base64.write(buf, 0, len);
				base64.close();
			} finally {
				in.close();
			}
			attscopy.setValue(pos, datawriter.toString());
		}
		// The counter starts at 0 and is pre-incremented, so ids run image1, image2, and so on.
		// Scheme-1 sources keep their src but still get an id.
		idref = "image"+(++imageno);
		imageIndex.put(src, idref);
		attscopy.addAttribute(attscopy.getURI(pos), "id", "id", "CDATA", idref);
		return attscopy;
	}
}
