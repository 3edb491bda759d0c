/*
 * Checks the Attn property table: each public static field whose name starts with "$" is the very
 * instance byName returns, names that shorthand parsers build resolve, inherited flags match two
 * lists, shorthands get lower turn numbers than the parts they set, and unknown or internal names
 * fail. Each test starts after Attr.init and AttributeParser.init.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.xep.lib.InternalException;

import java.lang.reflect.Field;

import junit.framework.TestCase;

/**
 * The property table: one instance per name, the names the shorthand parsers build, inheritance
 * and the turns in which the parser takes the properties of an element.
 */
public class AttnTest extends TestCase {

    protected void setUp() throws Exception {
        Attr.init();
        AttributeParser.init();
    }

    public void testOneInstancePerName() throws Exception {
        // getFields returns only public fields, so a property constant that is not public escapes
        // this check.
        Field[] fields = Attn.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().startsWith("$")) {
                // get(null) reads a static field; a "$" field that is not static would throw here.
                Attn a = (Attn) fields[i].get(null);
                // assertSame, not assertEquals: byName must return this exact object, not an equal
                // copy.
                assertSame(fields[i].getName(), a, Attn.byName(a.name));
            }
        }
        // The field name cannot show which underscore stands for a dot, so the stored name is
        // checked directly.
        assertEquals("keep-together.within-column", Attn.$keep_together_within_column.name);
        assertSame(Attn.$margin_before, Attn.oldName("margin-before"));
        // Running init a second time must leave byName returning the same constant as before.
        Attn.init();
        assertSame(Attn.$font_size, Attn.byName("font-size"));
    }

    public void testNamesThatShorthandsBuildExist() throws ParserException {
        String[] parts = { "space-before.minimum", "space-end.maximum", "line-height.optimum",
            "leader-length.maximum", "letter-spacing.precedence", "keep-with-next.within-page",
            "keep-together.within-line", "border-separation.inline-progression-direction",
            "block-progression-dimension.minimum", "border-after-width.length",
            "border-start-width.conditionality", "padding-end.length", "border-right-style",
            "border-top-left-x-radius", "border-bottom-right-y-radius", "margin-left",
            "background-position-vertical", "column-width-fixed" };
        // byName throws ParserException for a missing name, failing the test; comparing the name
        // also catches a lookup that lands on another property.
        for (int i = 0; i < parts.length; i++)
            assertEquals(parts[i], Attn.byName(parts[i]).name);
    }

    public void testInheritedFlagsFollowTheSpec() throws ParserException {
        String[] inherited = { "font-size", "color", "line-height.optimum", "start-indent",
            "keep-together.within-page", "text-align", "writing-mode", "hyphenate", "text-decoration",
            "xpath" };
        // The property name is the assertion message, so a failure says which flag is wrong.
        for (int i = 0; i < inherited.length; i++)
            assertTrue(inherited[i], Attn.byName(inherited[i]).inherited);
        String[] not = { "margin-before", "space-before.optimum", "keep-with-next.within-page",
            "background-color", "border-before-width.length", "padding-start.length", "id",
            "reference-orientation", "break-before", "scaling" };
        for (int i = 0; i < not.length; i++)
            assertFalse(not[i], Attn.byName(not[i]).inherited);
    }

    /** Each name must come in an earlier turn than the next: a later turn overrides. */
    public void testShorthandsComeBeforeTheirParts() throws ParserException {
        // Each row is a chain: writing-mode must come before font, font before font-size, and so
        // on to border-before-color.
        String[][] orders = {
            { "writing-mode", "font", "font-size", "color", "border", "border-top",
              "border-top-color", "border-before-color" },
            { "border-width", "border-left-width", "border-start-width",
              "border-start-width.length" },
            { "padding", "padding-top", "padding-before", "padding-before.length" },
            { "font-size", "line-height", "line-height.optimum" },
            { "background", "background-position", "background-position-horizontal" },
            { "page-break-before", "keep-with-previous", "keep-with-previous.within-page" },
            { "height", "min-height", "block-progression-dimension",
              "block-progression-dimension.minimum" },
            { "border", "border-width", "border-top", "border-top-width" },
            { "start-indent", "margin", "margin-left", "margin-start" },
            { "space-before.optimum", "margin-before" } };
        // j starts at 1, so each name is compared with the one before it; a row of n names makes
        // n-1 checks, and equal turns fail the strict less-than.
        for (int i = 0; i < orders.length; i++)
            for (int j = 1; j < orders[i].length; j++)
                assertTrue(orders[i][j - 1] + " before " + orders[i][j],
                    Attn.byName(orders[i][j - 1]).turn < Attn.byName(orders[i][j]).turn);
    }

    public void testUnknownAndInternalNames() throws ParserException {
        try {
            Attn.byName("font-sise");
            fail("font-sise");
        } catch (ParserException e) {
            // The message must contain the bad name, here "font-sise".
            assertTrue(e.getMessage().indexOf("font-sise") != -1);
        }
        try {
            // oldName fails with InternalException, not the ParserException that byName gives.
            Attn.oldName("margin-inside");
            fail("margin-inside");
        } catch (InternalException e) {
            // expected
        }
        AttributeSieve sieve = new AttributeSieve();
        Attn top = Attn.byName("margin-top");
        sieve.put("margin-top", "1pt");
        // put files the entry under turns indexed by the property's turn; the first slot of
        // margin-top's turn must hold that property.
        assertSame(top, sieve.turns[top.turn][0].att);
        // A misspelling, an upper-case name and "image-base-url" must each make put throw
        // ParserException.
        String[] rejected = { "font-sise", "TEXT", "image-base-url" };
        for (int i = 0; i < rejected.length; i++) {
            try {
                sieve.put(rejected[i], "x");
                fail(rejected[i]);
            } catch (ParserException e) {
                // expected
            }
        }
    }
}
