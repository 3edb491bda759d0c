package com.ixrivia.xep.cmp;

import com.ixrivia.hyphen.TeXHyphenator;

import java.io.StringReader;

import junit.framework.TestCase;

/**
 * Line-break opportunities as the compiler's text handling receives them: a U+200B before each
 * place where a line may break.
 */
public class TokenizerTest extends TestCase {

    private static String breaks(String text) {
        return new Tokenizer().tokenize(null, text, null);
    }

    public void testBreaksAfterSpaces() {
        assertEquals("a \u200Bb  \u200Bc", breaks("a b  c"));
        assertEquals("a\u00A0b", breaks("a\u00A0b"));
        assertEquals("a \u00A0b", breaks("a \u00A0b"));
    }

    /** The state left by one text decides the break before the next, unless a keep forbids it. */
    public void testStateCarriesToTheNextText() {
        Tokenizer t = new Tokenizer();
        t.tokenize(null, "see ", null);
        assertTrue(t.state >= 1);
        assertEquals("\u200Bnext", t.tokenize(null, "next", null));
        assertEquals(0, t.state);
        assertEquals("word", t.tokenize(null, "word", null));
        t.tokenize(null, "see ", null);
        t.state = -1;
        assertEquals("kept", t.tokenize(null, "kept", null));
    }

    public void testIdeographsAndPunctuation() {
        assertEquals("\u6F22\u200B\u5B57\u3002\u200B\uFF08\u5B57", breaks("\u6F22\u5B57\u3002\uFF08\u5B57"));
        assertEquals("\u6F22\u00A0\u5B57", breaks("\u6F22\u00A0\u5B57"));
        assertEquals("ab\u200B\u6F22", breaks("ab\u6F22"));
    }

    public void testHyphensBreakBeforeLettersOnly() {
        assertEquals("well-\u200Bknown \u200B-5", breaks("well-known -5"));
    }

    /** With hyphenate="true" the hyphenator gets the marked text and adds no break after a hyphen. */
    public void testHyphenationKeepsTheHyphenBreaks() throws Exception {
        String text = breaks("see 10-20, 555-1234, -5 and well-known");
        assertEquals(text, new TeXHyphenator(new StringReader("\\patterns{hy3ph}"), null).hyphenate(text, 2, 2));
    }
}
