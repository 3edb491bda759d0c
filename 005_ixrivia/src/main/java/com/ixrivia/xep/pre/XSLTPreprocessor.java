/*
 * Subclasses an XSLT processor so that its input is filtered before the stylesheet named by
 * Conf.STYLESHEET is applied. The constructor installs a plain parser and loads that stylesheet,
 * and setXMLReader later wraps the given reader in InstreamObjectFilter. The filter forwards SAX
 * events unchanged, except for XSL-FO instream-foreign-object elements. The content of such an
 * element is recorded into a SAXStorage, and that storage is put in XMLDataCache under a unique
 * URL in the image cache directory. Downstream, the element is replaced by an empty
 * external-graphic whose src points at that URL.
 */
package com.ixrivia.xep.pre;

import com.jclark.xsl.sax.XSLProcessorImpl;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.XMLDataCache;
import com.ixrivia.sax.XMLReaderAdapter;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Compat;
import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.EventLogger;
import com.ixrivia.xep.lib.ImageCache;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class XSLTPreprocessor extends XSLProcessorImpl {

    /**
     * The stylesheet is loaded with the default parser; the filtering reader installed by
     * setXMLReader replaces this parser for later input.
     */
    XSLTPreprocessor() throws SAXException, IOException {
        super();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        setParser(new XMLReaderAdapter(reader));
        loadStylesheet(new InputSource(Conf.STYLESHEET));
    }

    /**
     * Whatever reader is given, the processor reads through the filter, so foreign objects are
     * always rewritten before transformation.
     */
    void setXMLReader(XMLReader reader) {
        XMLFilterImpl filter = new InstreamObjectFilter(reader);
        setParser(new XMLReaderAdapter(filter));
    }

static class InstreamObjectFilter extends XMLFilterImpl {

    /**
     * While collect is true, events go into storage instead of downstream; level is the element
     * depth below the object element, objectNS is the namespace of its first child, and objectAtts
     * holds a copy of the object's own attributes.
     */
    protected boolean collect = false;
    protected int level = 0;
    protected SAXStorage storage = null;
    protected String objectNS = null;
    protected AttributesImpl objectAtts = null;

    protected static final String FONAMESPACE = "http://www.w3.org/1999/XSL/Format";
    protected static final Hashtable mimetypes = new Hashtable();

    static {
        mimetypes.put("http://www.w3.org/2000/svg", "image/svg+xml");
    }

    public InstreamObjectFilter(XMLReader reader) {
        super(reader);
    }
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes)
        throws org.xml.sax.SAXException {
        if (collect) {
            storage.startElement(uri, localName, qName, attributes);
            ++level;
            // Only the outermost child's namespace is kept; it later selects the MIME type.
            if (objectNS == null) {
                objectNS = uri;
            } 
        } else if (localName.equals("instream-foreign-object") &&
                   uri.equals(FONAMESPACE)) {
            // Neither the object's start tag nor its end tag is forwarded, so the replacement
            // element keeps the output balanced; a nested instream-foreign-object is simply stored
            // as content.
            storage = new SAXStorage();
            storage.startDocument();
            collect = true;
            level = 0;
            objectNS = null;
            objectAtts = new AttributesImpl();
            for(int i=0; attributes != null && i < attributes.getLength(); i++) {
                objectAtts.addAttribute(attributes.getURI(i),
                                        attributes.getLocalName(i),
                                        attributes.getQName(i),
                                        attributes.getType(i),
                                        attributes.getValue(i));
            }
        } else {
            super.startElement(uri, localName, qName, attributes);
        }
    }
    
    public void endElement(String uri, String localName, String qName)
            throws org.xml.sax.SAXException {
        if (!collect) {
            super.endElement(uri, localName, qName);
        } else {
            // A level of 0 means this end tag closes the object element itself.
            if (level > 0) {
                storage.endElement(uri, localName, qName);
                --level;
            } else {
                storage.endDocument();
                String url = null;
                try {
                    url = makeTempPath();
                } catch (MalformedURLException e) {
                    // On failure the state is reset and nothing is emitted, so the object
                    // disappears from the output.
                    EventLogger.logger().error(
                            "Cannot convert temporary file name to an URL: instream-foreign-object will be skipped");
                    storage = null;
                    objectNS = null;
                    objectAtts = null;
                    collect = false;
                    return;
                }
                XMLDataCache.cache().put(url, storage);
            
                // Example: with a generated path p, src becomes url('p').
                objectAtts.addAttribute("", "src", "src", "CDATA", "url('" + url + "')");
                // A missing or "auto" content-type is derived from the child namespace, falling
                // back to text/xml; an SVG child gives "content-type:image/svg+xml".
                if (objectAtts.getIndex("", "content-type") == -1
                        || objectAtts.getValue("", "content-type").equals("auto")) {
                    String mime = null;
                    if (objectNS != null) {
                        mime = (String) mimetypes.get(objectNS);
                    }
                    if (mime == null) {
                        mime = "text/xml";
                    }
                    int ctIndex = objectAtts.getIndex("", "content-type");
                    if (ctIndex == -1) {
                        objectAtts.addAttribute("", "content-type", "content-type",
                                "CDATA", "content-type:" + mime);
                    } else {
                        objectAtts.setValue(ctIndex, "content-type:" + mime);
                    }
                }
                // This keeps the object's prefix, so fo:instream-foreign-object becomes
                // fo:external-graphic, and an unprefixed name gives external-graphic.
                if (qName != null) {
                    int index=qName.indexOf(':');
                    String prefix = (index==-1) ? "" : qName.substring(0, index + 1);
                    qName = prefix + "external-graphic";
                }
                super.startElement(FONAMESPACE, "external-graphic", qName, objectAtts);
                super.endElement(FONAMESPACE, "external-graphic", qName);

                storage = null;
                objectNS = null;
                objectAtts = null;
                collect = false;
            }
        }
    }

    public void characters(char[] ch, int offset, int length)
            throws org.xml.sax.SAXException {
        if (collect) {
            // Text directly inside the object element, outside any child, is dropped.
            if (level != 0) {
                storage.characters(ch, offset, length);
            }
        } else {
            super.characters(ch, offset, length);
        }
    }

    public void ignorableWhitespace(char[] ch, int offset, int length)
            throws org.xml.sax.SAXException {
        if (collect) {
            // whitespace inside a foreign object is dropped
        } else {
            super.ignorableWhitespace(ch, offset, length);
        }
    }

    public void processingInstruction(String target, String data)
            throws org.xml.sax.SAXException {
        if (collect) {
            storage.processingInstruction(target, data);
        } else {
            super.processingInstruction(target, data);
        }
    }

    /**
     * The base path is a file named instream_foreign_object in the image cache directory;
     * uniquePath presumably makes it distinct for each object.
     */
    protected String makeTempPath() throws MalformedURLException {
        File f = new File(ImageCache.cache().dir, "instream_foreign_object");
        return XMLDataCache.cache().uniquePath(Compat.toURL(f).toString());
    }

}
}
