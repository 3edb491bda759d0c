/*
 * Builds an attribute list with only the text properties a test gives and runs
 * FOHandler.whiteSpace on a string, checking the text that comes out.
 */
package com.ixrivia.xep.pre;

import junit.framework.TestCase;

/**
 * The text treatment of the FO handler: linefeed-treatment, white-space-treatment and
 * white-space-collapse, as the properties of the text's element set them.
 */
public class FOHandlerTest extends TestCase {

    protected void setUp() throws Exception {
        Parser.init();
    }

    /**
     * A null lf or wst leaves that property out of the list; collapse false stores falseval for
     * white-space-collapse, and true leaves it out.
     */
    private static String treat(String text, String lf, String wst, boolean collapse) {
        AttList al = new AttList();
        if (lf != null) al.put(Attn.$linefeed_treatment, Attr.newWord(lf));
        if (wst != null) al.put(Attn.$white_space_treatment, Attr.newWord(wst));
        if (!collapse) al.put(Attn.$white_space_collapse, Attr.falseval);
        return FOHandler.whiteSpace(text, al);
    }

    public void testDefaultsTurnLinefeedsAndTabsIntoOneSpace() {
        // The linefeed and tab turn into spaces, and each run of blanks collapses to one: "  a
        // \n\t b  " gives " a b ".
        assertEquals(" a b ", treat("  a \n\t b  ", null, null, true));
    }

    public void testPreservedLinefeedDropsSurroundingSpaces() {
        assertEquals("a\nb", treat("a  \n  b", "preserve", null, true));
        assertEquals("a\nb", treat("a  \n  b", "preserve", "preserve", true));
        // With collapse off, the blank before the linefeed stays and the blanks after it go.
        assertEquals("a \nb", treat("a \n  b", "preserve", "ignore-if-after-linefeed", false));
        assertEquals("a  \n b", treat("a  \n b", "preserve", "preserve", false));
    }

    public void testOtherLinefeedTreatments() {
        // The linefeed becomes the zero-width space U+200B.
        assertEquals("a\u200Bb", treat("a\nb", "treat-as-zero-width-space", null, true));
        assertEquals("ab", treat("a\nb", "ignore", null, true));
        assertEquals("ab", treat("a b", null, "ignore", true));
    }
}
