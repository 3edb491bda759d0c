/*
 * Checks the validation job for XSL-FO documents. Each test builds a document from string
 * fragments wrapped in fo:root and runs it through a Validator whose event handler appends every
 * warning and error to the shared messages list. It then compares the error count that validate
 * returns, getWarningCount and the recorded text. One test exercises JAXPSourceConverter on a
 * StreamSource that has both a reader and a system id.
 */
package com.ixrivia.xep;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.transform.stream.StreamSource;

import com.ixrivia.sax.JAXPSourceConverter;

import junit.framework.TestCase;

/**
 * The validate job: an FO document through Validator, its stylesheet and the XSLT stand-in, with
 * the messages as the event handler gets them.
 */
public class ValidatorTest extends TestCase {

    /**
     * One page master named "p" with the body region it requires; flow() refers to "p", so
     * documents built on it raise no master errors.
     */
    private static final String MASTERS = "<fo:layout-master-set><fo:simple-page-master master-name='p'>"
        + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>";

    /**
     * JUnit 3 makes a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final ArrayList messages = new ArrayList();

    /**
     * The handler keeps only the message text, prefixed by its kind. The tests show strictness 0
     * dropping warnings, 1 counting them apart from errors, and 2 counting them as errors.
     */
    private Validator validator(int strictness) throws Exception {
        Validator v = new Validator(strictness);
        v.setValidationEventHandler(new ValidationEventHandler() {
            public void warning(String message, String publicId, String systemId, int line, int col) {
                messages.add("warning: " + message);
            }
            public void error(String message, String publicId, String systemId, int line, int col) {
                messages.add("error: " + message);
            }
        });
        return v;
    }

    /**
     * The fo prefix is declared on the wrapper so that unprefixed-namespace fragments still parse
     * namespace-aware.
     */
    private static StreamSource fo(String content) {
        return new StreamSource(new StringReader("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
            + content + "</fo:root>"));
    }

    private static String flow(String content) {
        return MASTERS + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
            + content + "</fo:flow></fo:page-sequence>";
    }

    public void testValidDocumentHasNoMessages() throws Exception {
        Validator v = validator(1);
        // The citation's ref-id "a" matches the block's id, so no unresolved-reference warning
        // arises.
        assertEquals(0, v.validate(fo(flow("<fo:block id='a'>Text <fo:inline>in</fo:inline> a block, page "
            + "<fo:page-number-citation ref-id='a'/>.</fo:block><fo:list-block><fo:list-item>"
            + "<fo:list-item-label><fo:block>1</fo:block></fo:list-item-label><fo:list-item-body>"
            + "<fo:block>one</fo:block></fo:list-item-body></fo:list-item></fo:list-block>"))));
        assertEquals(0, v.getWarningCount());
        assertEquals(messages.toString(), 0, messages.size());
    }

    public void testInvalidDocumentCountsErrorsAndWarnings() throws Exception {
        Validator v = validator(1);
        // Trace: the removed region-body gives error 1, master "q" error 2 and fo:inline directly
        // in fo:flow error 3; fo:blok gives warning 1 and ref-id "none" warning 2.
        int errors = v.validate(fo(MASTERS.replace("<fo:region-body/>", "")
            + "<fo:page-sequence master-reference='q'><fo:flow flow-name='xsl-region-body'>"
            + "<fo:inline>loose</fo:inline><fo:block><fo:blok/><fo:page-number-citation ref-id='none'/>"
            + "</fo:block></fo:flow></fo:page-sequence>"));
        assertEquals(3, errors);
        assertEquals(2, v.getWarningCount());
        String all = messages.toString();
        assertTrue(all, all.contains("error: fo:simple-page-master lacks its required child region-body"));
        assertTrue(all, all.contains("error: No page master is named \"q\""));
        assertTrue(all, all.contains("error: fo:inline is not allowed as a child of fo:flow"));
        assertTrue(all, all.contains("warning: Unknown element fo:blok will be skipped"));
        assertTrue(all, all.contains("warning: No element has the id \"none\""));
        // The message ends with where it was found.
        assertTrue(all, all.contains("(at /fo:root[1]/fo:page-sequence[1]/fo:flow[1]/fo:inline[1])"));
    }

    public void testStrictnessDropsOrPromotesWarnings() throws Exception {
        // The single unresolved citation is a warning at strictness 1.
        String doc = flow("<fo:block><fo:page-number-citation ref-id='none'/></fo:block>");
        Validator lax = validator(0);
        // At strictness 0 the warning is dropped outright.
        assertEquals(0, lax.validate(fo(doc)));
        assertEquals(0, lax.getWarningCount());
        Validator strict = validator(2);
        // At strictness 2 the same warning is returned as one error and not counted as a warning.
        assertEquals(1, strict.validate(fo(doc)));
        assertEquals(0, strict.getWarningCount());
    }

    public void testCountsStartAgainForEachDocument() throws Exception {
        Validator v = validator(1);
        // A nested fo:flow inside a block gives one error; the second call on the same validator
        // returns 0, so counts are reset for each document.
        assertEquals(1, v.validate(fo(flow("<fo:block><fo:flow flow-name='x'/></fo:block>"))));
        assertEquals(0, v.validate(fo(flow("<fo:block/>"))));
    }

    public void testConverterRecordsTheStreamTheInputSourceOpens() throws Exception {
        // the input source opens a data: system id itself; the caller's reader is parsed and the
        // opened stream is handed on to be closed
        StreamSource src = fo(flow(""));
        // The source now carries both the caller's reader and a system id that the converter's
        // input source opens itself.
        src.setSystemId("data:,%3Cvoid/%3E");
        JAXPSourceConverter c = new JAXPSourceConverter(src);
        assertSame(src.getReader(), c.source.getCharacterStream());
        assertNotNull(c.stream);
        // The stream opened from the system id is kept on the converter and also set as the byte
        // stream.
        assertSame(c.stream, c.source.getByteStream());
    }

    /** The parser's error is reported once and thrown, with where it was found. */
    public void testMalformedDocumentIsAParseError() throws Exception {
        try {
            validator(1).validate(fo("<fo:layout-master-set>"));
            fail("a document that is not well-formed was validated");
        } catch (org.xml.sax.SAXParseException e) {
            assertEquals(1, e.getLineNumber());
            assertTrue(e.getColumnNumber() > 0);
        }
        // Exactly one message: the parse error goes to the handler once before it is thrown.
        assertEquals(messages.toString(), 1, messages.size());
    }
}
