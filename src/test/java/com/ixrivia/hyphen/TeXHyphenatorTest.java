package com.ixrivia.hyphen;

import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.URLSpec;

import java.io.File;
import java.io.StringReader;

import junit.framework.TestCase;

/**
 * Hyphenation by TeX patterns: Liang's own example, and the sample configuration's patterns.
 */
public class TeXHyphenatorTest extends TestCase {
    static final String PATTERNS =
        "% Liang's example\n\\message{patterns}\n\\patterns{ % a comment inside\n"
        + "hy3ph he2n hena4 hen5at 1na n2at 1tio 2io o2n }\n\\hyphenation{ta-ble}\n";

    public void testPatternPoints() throws Exception {
        Hyphenator h = new TeXHyphenator(new StringReader(PATTERNS), null);
        assertEquals("hy\u00ADphen\u00ADation", h.hyphenate("hyphenation", 2, 2));
        assertEquals("Hy\u00ADphen\u00ADation, ta\u00ADble", h.hyphenate("Hyphenation, table", 2, 2));
        // no break within the first remain or the last push letters of a word
        assertEquals("hyphen\u00ADation", h.hyphenate("hyphenation", 3, 2));
        assertEquals("hy\u00ADphenation", h.hyphenate("hyphenation", 2, 6));
    }

    public void testFileWithoutPatternsIsRefused() throws Exception {
        try {
            new TeXHyphenator(new StringReader("\\hyphenation{ta-ble}"), null);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().indexOf("patterns") != -1);
        }
    }

    public void testSampleConfiguration() throws Exception {
        // the distribution's xep.xml, with the patterns the build makes beside it
        File config = new File("target/distr/xep.xml");
        TeXHyphenatorFactory factory = new TeXHyphenatorFactory(new URLSpec(config.toURI().toString()), new DefaultErrorHandler());
        Hyphenator h = factory.getHyphenator("en-US");
        assertTrue(h instanceof TeXHyphenator);
        assertEquals("hy\u00ADphen\u00ADation", h.hyphenate("hyphenation", 2, 3));
        assertTrue(factory.getHyphenator("xx") instanceof DumbHyphenator);
    }
}
