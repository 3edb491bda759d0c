package com.ixrivia.xep.gen.backends;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.pdflib.PDFDocument;
import com.ixrivia.pdflib.PDFDocumentTest;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.List;
import com.ixrivia.util.URLCache;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.gen.SAX;
import com.ixrivia.xep.lib.Logger;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.FOPreprocessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The backends that run without a Session: the intermediate-format writer behind the filter that
 * resolves image references, and the option sources of their base. The PDF, PostScript and AFP
 * backends take their fonts and images from the session's configuration, which the licence check
 * guards; their libraries have their own tests, and the drawing base of the PDF and PostScript
 * backends is driven here over a PDFDocument given those parts directly.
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

    /**
     * Options come from the properties, then prefixed user properties, then prefixed processing
     * instructions; the names of the properties, as the configuration gives them, in setOption's form.
     */
    public void testOptionSources() throws Exception {
        Properties p = new Properties();
        p.setProperty("compress", "false");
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

    /**
     * H4draw over a PDFDocument as H4PDF draws, with the fonts and images that H4PDF takes from the
     * session's configuration given directly; the library's messages are kept.
     */
    static class Draw extends H4draw<Draw.Doc> {
        static class Doc extends PDFDocument implements H4draw.Document {
            Doc(OutputStream out, FontCatalog fonts, ErrorHandler eh) throws java.io.IOException {
                super(out, new ImageFactory(fonts, new URLCache(eh), eh), fonts, eh);
            }
        }
        final ArrayList messages = new ArrayList();
        Draw(OutputStream out) throws Exception {
            super(out, null, null);
            doc = new Doc(out, new FontCatalog(new URLCache(this), this), this);
        }
        public String outFormat() { return "pdf"; }
        protected String getPropertyPrefix() { return "com.ixrivia.xep.Draw."; }
        protected String getProcessingInstructionPrefix() { return "xep-draw-"; }
        protected void resetDefaultOptions() { }
        protected void setOption(String name, String value) { }
        protected void document(Attributes a) { H4PDF.metaFields(doc, a); doc.startDocument(); }
        protected void beginPage(Attributes a) {
            doc.beginPage(pt(a.getValue("width")), pt(a.getValue("height")), a.getValue("page-number"));
            doc.save();
            doc.resetFont();
        }
        protected void endPage() { doc.endPage(); }
        protected void internalLink(Attributes a) { }
        protected void externalLink(Attributes a) { }
        public void error(String s) { messages.add("error: " + s); }
        public void warning(String s) { messages.add("warning: " + s); }
        public void exception(String s, Exception e) { messages.add("exception: " + s + ": " + e); }
    }

    /**
     * An area tree read as Printer reads it, drawn into PDF: the children of a bookmark without a
     * destination go to the bookmark above it, and word spacing widens the spaces of text in an
     * embedded TrueType font, which PDF writes with two-byte codes.
     */
    public void testAreaTreeToPDF() throws Exception {
        String tree = "<xep:document xmlns:xep='" + XEP + "'>"
            + "<xep:page width='595000' height='842000' page-number='1' page-id='1'>"
            + "<xep:word-spacing value='30000'/><xep:font family='DejaVu Sans' size='12000'/>"
            + "<xep:text value='a b' x='72000' y='770000' width='113180'/><xep:target id='top' x='72000' y='800000'/>"
            + "</xep:page><xep:outline>"
            + "<xep:bookmark label='Top' level='1' count='1' open='true' destination-id='top'>"
            + "<xep:bookmark label='Lost' level='2' count='1' open='true'>"
            + "<xep:bookmark label='Child' level='3' count='0' open='true' destination-id='top'/>"
            + "</xep:bookmark></xep:bookmark></xep:outline></xep:document>";
        File dir = new File("target/backends-test");
        dir.mkdirs();
        File f = new File(dir, "area-tree.pdf");
        OutputStream out = new FileOutputStream(f);
        Draw draw = new Draw(out);
        XMLReader xr = XMLReaderFactory.createXMLReader();
        xr.setContentHandler(new EmbeddedImageFilter(draw, Logger.NULL_LOGGER));
        xr.parse(new InputSource(new StringReader(tree)));
        out.close();
        assertEquals("[warning: Bookmark \"Lost\" has no destination]", draw.messages.toString());

        String check = PDFDocumentTest.run("qpdf", "--check", f.getPath());
        assertTrue(check, check.startsWith("0\n") && check.contains("No syntax or stream encoding errors"));
        String outlines = PDFDocumentTest.run("qpdf", "--json", "--json-key=outlines", f.getPath());
        // Child is the last kid of Top: qpdf writes the keys of an outline item in name order
        assertTrue(outlines, Pattern.compile("\"title\":\"Child\"}],\"object\":\"[^\"]*\",\"open\":true,\"title\":\"Top\"")
                   .matcher(outlines.replaceAll("\\s", "")).find());
        Matcher b = Pattern.compile("xMin=\"([0-9.]+)\"[^>]*>b<").matcher(PDFDocumentTest.run("pdftotext", "-bbox", f.getPath(), "-"));
        assertTrue(b.find());
        // a and the space are 7.36pt and 3.82pt wide at 12pt; the word spacing adds 30pt
        assertEquals(113.18, Double.parseDouble(b.group(1)), 0.05);
    }

    /**
     * Meta fields from the FO to the area tree and back as Printer reads it, into the PDF's Info
     * dictionary: a predefined field named in any case under its PDF key, and a custom one under the name that
     * FOPreprocessor encoded for the area tree and H4PDF decodes.
     */
    public void testMetaFieldsThroughAreaTree() throws Exception {
        final FO fo = new FO();
        DefaultHandler root = new DefaultHandler() {  // stores the fields as RootHandler does
            public void startElement(String uri, String name, String qname, Attributes a) {
                if ("meta-field".equals(name)) fo.metainfo.put(a.getValue("name"), a.getValue("value"));
            }
        };
        FOPreprocessor.init();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(new FOPreprocessor(root, new DefaultErrorHandler()));
        reader.parse(new InputSource(new StringReader("<fo:root xmlns:fo='" + Elem.FO_NAMESPACE + "' xmlns:rx='"
            + Elem.EXTENSIONS_NAMESPACE + "'><rx:meta-info><rx:meta-field name='tItle' value='T'/>"
            + "<rx:meta-field name='Dept' value='Sales'/></rx:meta-info></fo:root>")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SAX sax = new SAX(new List(), fo, null);
        sax.setContentHandler(new H4XEP(out, null, new Properties()));
        sax.traverse();

        File f = new File("target/backends-test/meta.pdf");
        f.getParentFile().mkdirs();
        OutputStream pdf = new FileOutputStream(f);
        Draw draw = new Draw(pdf);
        XMLReader xr = XMLReaderFactory.createXMLReader();
        xr.setContentHandler(new EmbeddedImageFilter(draw, Logger.NULL_LOGGER));
        xr.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
        pdf.close();
        String json = PDFDocumentTest.run("qpdf", "--json", "--json-key=qpdf", f.getPath());
        assertTrue(json, json.contains("\"/Title\": \"u:T\"") && json.contains("\"/Dept\": \"u:Sales\""));
    }
}
