package com.ixrivia.xep.gen.backends;

import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The backends that run without a Session: the intermediate-format writer behind the filter that
 * resolves image references, and the option sources of their base. The PDF, PostScript and AFP
 * backends take their fonts and images from the session's configuration, which the licence check
 * guards; their libraries have their own tests.
 */
public class BackendsTest extends TestCase {

    private static final String XEP = "http://www.ixrivia.com/XEP/xep";

    private static void element(ContentHandler h, String name, String[] atts) throws Exception {
        AttributesImpl a = new AttributesImpl();
        for (int i = 0; i < atts.length; i += 2) a.addAttribute("", atts[i], atts[i], "CDATA", atts[i + 1]);
        h.startElement(XEP, name, "xep:" + name, a);
        h.endElement(XEP, name, "xep:" + name);
    }

    /** A stored document with a repeated image comes out with the reference resolved to its source. */
    public void testStoredDocumentThroughImageFilter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentHandler h = new EmbeddedImageFilter(new H4XEP(out, null, new Properties()), Logger.NULL_LOGGER);
        h.startDocument();
        h.processingInstruction("xep-pdf-compress", "false");
        h.startElement(XEP, "document", "xep:document", new AttributesImpl());
        AttributesImpl page = new AttributesImpl();
        page.addAttribute("", "width", "width", "CDATA", "595000");
        page.addAttribute("", "page-number", "page-number", "CDATA", "1");
        h.startElement(XEP, "page", "xep:page", page);
        element(h, "image", new String[] {"src", "a.png", "id", "image1", "x-from", "0", "y-from", "0"});
        element(h, "image", new String[] {"id-ref", "image1", "x-from", "1000", "y-from", "0"});
        h.endElement(XEP, "page", "xep:page");
        h.endElement(XEP, "document", "xep:document");
        h.endDocument();

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("xep-pdf-compress", d.getFirstChild().getNodeName());
        NodeList images = d.getElementsByTagNameNS(XEP, "image");
        assertEquals(2, images.getLength());
        assertEquals("a.png", ((Element)images.item(1)).getAttribute("src"));
        assertEquals("1000", ((Element)images.item(1)).getAttribute("x-from"));
    }

    /** A backend that records the options it is given. */
    static class Recorder extends H4base {
        static final ArrayList set = new ArrayList();
        Recorder(Properties p) throws java.io.IOException { super(new ByteArrayOutputStream(), null, p); }
        public String outFormat() { return "test"; }
        protected String getPropertyPrefix() { return "com.ixrivia.xep.Recorder."; }
        protected String getProcessingInstructionPrefix() { return "xep-test-"; }
        protected void resetDefaultOptions() { set.add("reset"); }
        protected void setOption(String name, String value) { set.add(name + "=" + value); }
    }

    /** Options come from the properties, then prefixed user properties, then prefixed processing instructions. */
    public void testOptionSources() throws Exception {
        Properties p = new Properties();
        p.setProperty("COMPRESS", "false");
        System.setProperty("com.ixrivia.xep.Recorder.LINEARIZE", "true");
        try {
            Recorder r = new Recorder(p);
            r.processingInstruction("xep-test-initial-zoom", " fit ");
            r.processingInstruction("xep-pdf-view-mode", "full-screen");
        } finally {
            System.clearProperty("com.ixrivia.xep.Recorder.LINEARIZE");
        }
        assertEquals("[reset, COMPRESS=false, LINEARIZE=true, INITIAL_ZOOM=fit]", Recorder.set.toString());
    }

    /** Encryption permissions keep the reserved bits and grant only the privileges listed. */
    public void testPrivileges() {
        assertEquals(-64 | 4 | 16, H4PDF.privileges("print, copy"));
        assertEquals(-64, H4PDF.privileges(""));
    }
}
