/*
 * Runs attribute values through AttributeParser.parse and through Attn.process on parser contexts.
 * setUp makes a root context whose font-size is 20pt, which is the base for every relative value
 * the tests check. set makes a new block child of that root for each call, processes one property
 * on it and returns what the child stores. child keeps the last such context, so later asserts can
 * read its color, fontSize and other specified values. One test runs the lexer's main method in a
 * separate JVM.
 */
package com.ixrivia.xep.pre;

import junit.framework.TestCase;

/**
 * Attribute values through the lexer, the expression parser and the property parsers, in
 * parser contexts of a root and its child as the FO handler makes them.
 */
public class AttributeParserTest extends TestCase {

    /**
     * Shared parent of every child made by set; tests also process properties on it directly to
     * give the child something to inherit.
     */
    private ParserContext root;
    /**
     * Replaced on each set call; holds the context of the latest call.
     */
    private ParserContext child;

    protected void setUp() throws Exception {
        Parser.init();
        root = new ParserContext(null, Elem.getDescriptor("root"), null);
        // 20pt here gives the child's relative sizes their numbers: 50% is 10000 and 1.5em is
        // 30000.
        Attn.byName("font-size").process("20pt", root);
    }

    /**
     * Lengths come back in thousandths of a point: "12pt" gives 12000.
     */
    private static int length(String value) throws ParserException {
        return AttributeParser.parse(value).length();
    }

    /** Sets the property on a new child of the root and returns the value it gets. */
    private Attr set(String name, String value) throws ParserException {
        // A new child on each call, so a value from an earlier call cannot leak into the next.
        child = new ParserContext(root, Elem.getDescriptor("block"));
        Attn a = Attn.byName(name);
        a.process(value, child);
        return (Attr) child.specified.get(a);
    }

    public void testUnitsAndNumbers() throws ParserException {
        // 1in and 2.54cm both make 72000, 1pc is 12pt, and 10px gives 6000, so a pixel counts as
        // 0.6pt here.
        assertEquals(12000, length("12pt"));
        assertEquals(72000, length("1in"));
        assertEquals(72000, length("2.54cm"));
        assertEquals(12000, length("1pc"));
        assertEquals(6000, length("10px"));
        // Em lengths and percentages stay relative: 1.5em keeps 1.5 and 50% keeps 50.0.
        assertEquals(1.5, AttributeParser.parse("1.5em").emlength(), 0);
        assertEquals(50.0, AttributeParser.parse("50%").percentage(), 0);
        assertEquals(3, AttributeParser.parse("3").count());
        assertEquals(2.5, AttributeParser.parse("2.5").ratio(), 0);
        assertEquals("sans-serif", AttributeParser.parse("sans-serif").word());
        // The quotes are dropped and the inner blank is kept.
        assertEquals("a b", AttributeParser.parse("'a b'").word());
    }

    /** The lexer's main in a child JVM, whose first value is a length: nothing has loaded Attr yet. */
    public void testLexerMainReadsALength() throws Exception {
        // Starts java from java.home with this JVM's class path, so the lexer runs in a fresh
        // process.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.ixrivia.xep.pre.AttributeLexer")
            .redirectErrorStream(true).start();
        p.getOutputStream().write("12pt".getBytes("UTF-8"));
        // Closing standard input gives the lexer the end of its input.
        p.getOutputStream().close();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("expression: 12.0pt (Length)"));
    }

    public void testArithmetic() throws ParserException {
        // Multiplication binds first: 3pt * 2 is 6pt, plus 2pt makes 8000.
        assertEquals(8000, length("2pt + 3pt * 2"));
        assertEquals(10000, length("(2pt + 3pt) * 2"));
        // Subtraction runs left to right: (10pt - 2pt) - 3pt is 5000.
        assertEquals(5000, length("10pt - 2pt - 3pt"));
        assertEquals(-3000, length("-3pt"));
        assertEquals(3000, length("+3pt"));
        assertEquals(-2000, length("2pt * -1"));
        assertEquals(3.5, AttributeParser.parse("7 div 2").ratio(), 0);
        assertEquals(1, AttributeParser.parse("7 mod 3").count());
        // A length divided by a length is a plain ratio: 6 / 4 = 1.5.
        assertEquals(1.5, AttributeParser.parse("6pt div 4pt").ratio(), 0);
    }

    public void testFunctions() throws ParserException {
        assertEquals(2000, length("abs(-2pt)"));
        assertEquals(2000, length("max(1pt, 2pt)"));
        assertEquals(1000, length("min(1pt, 2pt)"));
        assertEquals(3, AttributeParser.parse("round(2.6)").count());
        // The caption system font gives 10pt for its size and "bold" for its weight.
        assertEquals(10000, length("system-font(caption, font-size)"));
        assertEquals("bold", AttributeParser.parse("system-font(caption, font-weight)").word());
        assertTrue(AttributeParser.parse("system-color(Window)") instanceof Attr.Color.RGB);
    }

    public void testColors() throws ParserException {
        Attr red = AttributeParser.parse("#ff0000");
        // assertSame: equal colours written in different ways come back as one shared instance.
        assertSame(red, AttributeParser.parse("rgb(255, 0, 0)"));
        assertSame(red, AttributeParser.parse("#f00"));
        assertSame(red, set("color", "red"));
        // Setting color also sets child.color to the same instance.
        assertSame(red, child.color);
        assertSame(AttributeParser.parse("#808080"), set("color", "gray"));
        // A grey background colour is stored as a Grayscale colour.
        assertTrue(set("background-color", "#808080") instanceof Attr.Color.Grayscale);
        assertEquals("transparent", set("background-color", "transparent").toString());
        // 100% of each channel is the same red as 255.
        assertSame(red, set("background-color", "rgb(100%, 0%, 0%)"));
    }

    public void testValuesFromTheParent() throws ParserException {
        assertEquals(10000, set("font-size", "50%").length());
        assertEquals(30000, set("font-size", "1.5em").length());
        // "larger" gives 24000 from the root's 20000, 1.2 times the parent's size.
        assertEquals(24000, set("font-size", "larger").length());
        assertEquals(20000, set("font-size", "from-parent()").length());
        assertEquals(20000, set("font-size", "inherit").length());
        assertEquals(20000, set("font-size", "inherited-property-value(font-size)").length());
        assertEquals(20000, set("font-size", "merge-property-values()").length());
        assertEquals(20000, set("font-size", "from-nearest-specified-value()").length());
        // The parent's 20pt times 1.5 is 30000.
        assertEquals(30000, set("font-size", "from-parent(font-size) * 1.5").length());
        // A percentage is kept as its ratio, which the parent's property took: no second check.
        Attn.byName("text-indent").process("10%", root);
        assertEquals(0.1, set("text-indent", "inherit").ratio(), 0);
        assertEquals(0.1, set("text-indent", "from-nearest-specified-value()").ratio(), 0);
        // Nothing sets this property on the root, yet inherit still gives a ratio, 1.0.
        assertEquals(1.0, set("leader-length.maximum", "inherit").ratio(), 0);
        // Literal properties take the parent's word, not the word "inherit".
        Attn.byName("language").process("de", root);
        Attn.byName("hyphenation-character").process("-", root);
        set("xml:lang", "inherit");
        // xml:lang inherit gives the child the root's language "de", and country becomes "none".
        assertEquals("de", child.specified.get(Attn.$language).toString());
        assertEquals("none", child.specified.get(Attn.$country).toString());
        assertEquals("-", set("hyphenation-character", "inherit").toString());
    }

    /** A url keeps its text as written, less the blanks before the closing bracket. */
    public void testUrls() throws ParserException {
        // The blanks after the opening bracket go as well: "url( images/2x/logo.png )" becomes
        // "url(images/2x/logo.png)".
        assertEquals("url(images/2x/logo.png)", AttributeParser.parse("url( images/2x/logo.png )").word());
    }

    /** The page-break shorthands take inherit and hand it to the properties they stand for. */
    public void testPageBreakShorthandsInherit() throws ParserException {
        Attn.byName("break-before").process("page", root);
        Attn.byName("keep-together.within-column").process("always", root);
        set("page-break-before", "inherit");
        assertEquals("page", child.specified.get(Attn.$break_before).toString());
        set("page-break-inside", "inherit");
        // page-break-inside inherit takes keep-together.within-column from the root, here
        // "always".
        assertEquals("always", child.specified.get(Attn.$keep_together_within_column).toString());
    }

    /** Relative font sizes are of the parent's size, also after a font shorthand on the element. */
    public void testFontSizeAfterTheShorthand() throws ParserException {
        String[] sizes = { "2em", "150%", "larger" };
        int[] expected = { 40000, 30000, 24000 };
        for (int i = 0; i < sizes.length; i++) {
            set("font", "10pt Arial");
            Attn.$font_size.process(sizes[i], child);
            assertEquals(sizes[i], expected[i], ((Attr) child.specified.get(Attn.$font_size)).length());
            // The context's fontSize must follow the new value, not keep the shorthand's 10pt.
            assertEquals(expected[i], child.fontSize.length());
        }
    }

    public void testBadValuesAreParserErrors() {
        // A trailing operator, a length plus a number, a number run into a unit, division by zero,
        // an open quote, rgb with two arguments, an unknown function and an unknown system colour
        // must each throw ParserException.
        String[] values = {
            "3pt +", "1pt + 2", "12px5", "1pt div 0", "'open", "rgb(1, 2)", "nofunction(1pt)",
            "system-color(nocolor)"
        };
        for (int i = 0; i < values.length; i++) {
            try {
                AttributeParser.parse(values[i]);
                fail("no error for " + values[i]);
            } catch (ParserException e) {
                // expected
            }
        }
        // These parse as expressions but the property rejects them: an unknown colour name, a
        // length as a colour, a colour as a size.
        String[][] properties = { { "color", "reddish" }, { "color", "12pt" }, { "font-size", "red" } };
        for (int i = 0; i < properties.length; i++) {
            try {
                set(properties[i][0], properties[i][1]);
                fail("no error for " + properties[i][0] + "=" + properties[i][1]);
            } catch (ParserException e) {
                // expected
            }
        }
    }
}
