/*
 * Parses an fo:root document with a namespace-aware SAX parser whose content handler is an
 * FOPreprocessor. The preprocessor passes elements to a recording handler, which logs each
 * element's local name with "@" and the namespace added when the namespace is not FO, and counts
 * depth; an error handler keeps the warnings. Tests then compare what got through and how many
 * warnings there were.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.ErrorHandler;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import junit.framework.TestCase;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The element table through the preprocessor: elements are known by local name and namespace,
 * extension elements reach the parser in the FO namespace, and the rest is dropped with a warning.
 */
public class ElemTest extends TestCase {

    /**
     * Names of started elements, in order, across the whole preprocess call.
     */
    private final ArrayList started = new ArrayList();
    private final ArrayList warnings = new ArrayList();
    /**
     * Rises on each start and falls on each end; must be back at 0 once parsing ends.
     */
    private int depth = 0;

    /** Preprocesses a root with the given content; records the elements passed on and the warnings. */
    private void preprocess(String content) throws Exception {
        // FOPreprocessor.init runs before each parse.
        FOPreprocessor.init();
        DefaultHandler recorder = new DefaultHandler() {
            public void startElement(String uri, String name, String qname, Attributes atts) {
                started.add(name + (Elem.FO_NAMESPACE.equals(uri) ? "" : "@" + uri));
                depth++;
            }
            public void endElement(String uri, String name, String qname) {
                depth--;
            }
        };
        ErrorHandler eh = new ErrorHandler() {
            public void info(String msg) { }
            public void warning(String msg) { warnings.add(msg); }
            public void error(String msg) { }
            public void exception(String msg, Exception e) { }
        };
        SAXParserFactory f = SAXParserFactory.newInstance();
        // Without namespace awareness the handler would get no namespace URIs to tell FO,
        // extension and other elements apart.
        f.setNamespaceAware(true);
        XMLReader reader = f.newSAXParser().getXMLReader();
        reader.setContentHandler(new FOPreprocessor(recorder, eh));
        reader.parse(new InputSource(new StringReader("<fo:root xmlns:fo='" + Elem.FO_NAMESPACE
            + "' xmlns:rx='" + Elem.EXTENSIONS_NAMESPACE + "'>" + content + "</fo:root>")));
        assertEquals("every element passed on is ended", 0, depth);
    }

    public void testOnlyKnownElementsInTheirNamespacePass() throws Exception {
        // meta-info, meta-field and rx:change-bar-begin pass; fo:bogus, rx:block,
        // fo:change-bar-begin and the unqualified text element are each dropped with one of the
        // four warnings.
        preprocess("<rx:meta-info><rx:meta-field name='title' value='T'/></rx:meta-info>"
            + "<fo:bogus/><rx:block/><fo:change-bar-begin/><text/>"
            + "<rx:change-bar-begin change-bar-class='c'/>");
        // No "@" appears, so the extension elements reach the handler in the FO namespace.
        assertEquals("[root, meta-info, meta-field, change-bar-begin]", started.toString());
        assertEquals(4, warnings.size());
        // The second warning belongs to rx:block, the second dropped element.
        assertTrue(warnings.get(1).toString().startsWith("Invalid RenderX extension element: 'block'"));
        assertEquals(202, Elem.getDescriptor("change-bar-begin").id);
        assertEquals("text", Elem.getName((short) 0));
        assertEquals("table-cell", Elem.getName((short) 40));
    }

    public void testMultiSwitchKeepsItsFirstCaseAsWrappers() throws Exception {
        // The switch and its first case each reach the handler as a wrapper; the second case adds
        // no element.
        preprocess("<fo:multi-switch><fo:multi-case>a</fo:multi-case><fo:multi-case>b</fo:multi-case>"
            + "</fo:multi-switch>");
        assertEquals("[root, wrapper, wrapper]", started.toString());
    }
}
