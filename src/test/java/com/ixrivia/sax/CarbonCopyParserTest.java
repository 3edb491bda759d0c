/*
 * Checks that a CarbonCopyParser sends a document's SAX events to its content handler while
 * keeping a SAXStorage copy of them, and that playing the copy gives the same canonical text. A
 * later parse must make a new copy and keep the handler set before it.
 */
package com.ixrivia.sax;

import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.helpers.DefaultHandler;

import junit.framework.TestCase;

/**
 * A document parsed through CarbonCopyParser reaches its handler, and the copy plays the same
 * events again.
 */
public class CarbonCopyParserTest extends TestCase {

    private static final String DOC = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
        + "<fo:block font-size=\"12pt\" id=\"b1\">Text &amp; more</fo:block><?pi data?></fo:root>";

    /**
     * The Canonicalizer stays set as the reader's content handler after the parse, so the later
     * instanceof check on the parser's handler depends on it.
     */
    private static String canonical(org.xml.sax.XMLReader reader, String xml) throws Exception {
        Canonicalizer canon = new Canonicalizer();
        reader.setContentHandler(canon);
        reader.parse(new org.xml.sax.InputSource(new StringReader(xml)));
        return new String(canon.body, "US-ASCII");
    }

    public void testReplay() throws Exception {
        CarbonCopyParser parser = new CarbonCopyParser(XMLReaderFactory.createXMLReader());
        String direct = canonical(parser, DOC);
        assertTrue(direct.indexOf("http://www.w3.org/1999/XSL/Format:block") != -1);

        Canonicalizer replayed = new Canonicalizer();
        SAXStorage cc = parser.getCC();
        cc.setContentHandler(replayed);
        cc.play();
        // The replay goes to a second, separate Canonicalizer, so equal text means the copy holds
        // the whole event stream, the processing instruction included.
        assertEquals(direct, new String(replayed.body, "US-ASCII"));

        // each parse makes a new copy; the handler set before it is kept
        canonical(parser, "<other/>");
        assertNotSame(cc, parser.getCC());
        assertTrue(parser.getContentHandler() instanceof Canonicalizer);
        StringWriter seen = new StringWriter();
        parser.getCC().setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String name, String qname, org.xml.sax.Attributes a) {
                seen.write(name);
            }
        });
        // Only the copy of the last parse is played: one startElement event for "other" means
        // nothing from DOC remains in it.
        parser.getCC().play();
        assertEquals("other", seen.toString());
    }
}
