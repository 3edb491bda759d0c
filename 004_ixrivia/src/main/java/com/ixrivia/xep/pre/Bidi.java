package com.ixrivia.xep.pre;

import java.util.Vector;

import junit.framework.TestCase;

/**
 * Bidirectional text support: the direction values that the parser compares by identity,
 * splitting of text into directional runs, and glyph mirroring of right-to-left text.
 */
public class Bidi {

    /** The Word values of the direction property, so they compare by identity with it. */
    public static Attr LEFTTORIGHT, RIGHTTOLEFT;

    /** Text that takes the direction of its context. */
    public static Attr NEUTRAL;

    /** Pairs of characters that stand for each other in right-to-left text. */
    private static final String MIRRORED =
        "()<>[]{}\u00AB\u00BB\u2039\u203A\u2045\u2046\u207D\u207E\u208D\u208E\u2208\u220B\u2264\u2265"
        + "\u2266\u2267\u226A\u226B\u2282\u2283\u2286\u2287\u3008\u3009\u300A\u300B\u3010\u3011";

    private static final char[] mirror = new char[0x3012];

    public static synchronized void init() {
        if (NEUTRAL != null) return;
        LEFTTORIGHT = Attr.newWord("ltr");
        RIGHTTOLEFT = Attr.newWord("rtl");
        NEUTRAL = Attr.Word.createUncached("neutral");
        for (int i = 0; i < MIRRORED.length(); i += 2) {
            mirror[MIRRORED.charAt(i)] = MIRRORED.charAt(i + 1);
            mirror[MIRRORED.charAt(i + 1)] = MIRRORED.charAt(i);
        }
    }

    /**
     * Returns the text with each mirrored character replaced by its pair when mirrored is set,
     * else the text itself.
     */
    public static String shape(String text, boolean mirrored) {
        if (!mirrored) return text;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c < mirror.length && mirror[c] != 0) chars[i] = mirror[c];
        }
        return new String(chars);
    }

    /**
     * Splits text into its directional runs, in logical order, for a context of the given
     * direction. Returns pairs: the run's text, then its direction (LEFTTORIGHT or RIGHTTOLEFT).
     * Text with no right-to-left character in a left-to-right context is one NEUTRAL run.
     */
    public static Vector runs(String text, Attr direction) {
        Vector v = new Vector();
        char[] chars = text.toCharArray();
        if (direction != RIGHTTOLEFT && !java.text.Bidi.requiresBidi(chars, 0, chars.length)) {
            v.add(text);
            v.add(NEUTRAL);
            return v;
        }
        java.text.Bidi bidi = new java.text.Bidi(text, direction == RIGHTTOLEFT
            ? java.text.Bidi.DIRECTION_RIGHT_TO_LEFT : java.text.Bidi.DIRECTION_LEFT_TO_RIGHT);
        for (int i = 0; i < bidi.getRunCount(); i++) {
            v.add(text.substring(bidi.getRunStart(i), bidi.getRunLimit(i)));
            v.add((bidi.getRunLevel(i) & 1) != 0 ? RIGHTTOLEFT : LEFTTORIGHT);
        }
        return v;
    }

    public static class Test extends TestCase {

        protected void setUp() {
            Attr.init();
            init();
        }

        public void testMixedTextSplitsIntoRuns() {
            Vector v = runs("abc \u05D0\u05D1 (x)", LEFTTORIGHT);
            assertEquals(6, v.size());
            assertEquals("abc ", v.get(0));
            assertSame(LEFTTORIGHT, v.get(1));
            assertEquals("\u05D0\u05D1", v.get(2));
            assertSame(RIGHTTOLEFT, v.get(3));
            assertEquals(" (x)", v.get(4));
            assertSame(LEFTTORIGHT, v.get(5));
            v = runs("abc", LEFTTORIGHT);
            assertEquals(2, v.size());
            assertSame(NEUTRAL, v.get(1));
            v = runs("abc", RIGHTTOLEFT);
            assertSame(LEFTTORIGHT, v.get(1));
        }

        public void testShapeMirrorsPairsOnlyWhenAsked() {
            assertEquals(")a(\u00BB<=]", shape("(a)\u00AB>=[", true));
            assertEquals("(a)", shape("(a)", false));
        }
    }
}
