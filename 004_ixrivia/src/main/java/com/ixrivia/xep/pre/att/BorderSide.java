/*
 * Splits a single-side border shorthand into width, color and style. Each of these is an
 * AbsoluteSide, so the value lands on the writing-mode-relative property. The value is tokenized
 * and limited to three tokens, and each token is sorted into one component by value kind or
 * keyword. A repeated kind, an unknown word or a token of the wrong type throws. Components the
 * shorthand does not name are left unprocessed.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Stack;

public class BorderSide extends Attn {
    private AbsoluteSide widthComponent;
    private AbsoluteSide colorComponent;
    private AbsoluteSide styleComponent;
    /**
     * Used as keyword sets: only the presence of a key is checked, and the Boolean values are
     * never read.
     */
    private Hashtable widths = new Hashtable();
    private Hashtable styles = new Hashtable();

    public BorderSide(String n) throws ParserException {
        super(n);
        widthComponent = (AbsoluteSide)Attn.byName(n+"-width");
        colorComponent = (AbsoluteSide)Attn.byName(n+"-color");
        styleComponent = (AbsoluteSide)Attn.byName(n+"-style");
        widths.put("thin",new Boolean(true));
        widths.put("medium",new Boolean(true));
        widths.put("thick",new Boolean(true));
        styles.put("none",new Boolean(true));
        styles.put("hidden",new Boolean(true));
        styles.put("solid",new Boolean(true));
        styles.put("double",new Boolean(true));
        styles.put("dashed",new Boolean(true));
        styles.put("dotted",new Boolean(true));
        styles.put("inset",new Boolean(true));
        styles.put("outset",new Boolean(true));
        styles.put("groove",new Boolean(true));
        styles.put("ridge",new Boolean(true));
    }

    public void process(String s, ParserContext context) throws ParserException {
        boolean style_seen = false;
        boolean color_seen = false;
        boolean width_seen = false;

        // Zero tokens pass every check and set nothing.
        Stack stack = AttributeParser.parseShorthand(s);
        if (stack.size() > 3)
            throw new ParserException("Too many tokens in shorthand: " + name + "=\"" + s + "\"");
        Enumeration e = stack.elements();
        while (e.hasMoreElements()) {
            Token t = (Token)e.nextElement();
            if (t.type != 8192)
                throw new ParserException("Incorrect shorthand structure: " + name + "=\"" + s + "\"");
            Attr a = t.value;
            // Parsed colors and lengths are classified by type first; "1pt solid red" sends 1pt to
            // width, solid to style and red to color.
            if (a instanceof Attr.Color) {
                if (color_seen)
                    throw new ParserException("Duplicated color specification in shorthand: " + name + "=\"" + s + "\"");
                color_seen = true;
                colorComponent.process(a,context);
            } else if (a instanceof Attr.Length) {
                // The width flag is shared with the keyword branch, so "thin 2pt" throws as a
                // duplicated width.
                if (width_seen)
                    throw new ParserException("Duplicated width specification in shorthand: " + name + "=\"" + s + "\"");
                width_seen = true;
                widthComponent.process(a,context);
            } else if (a instanceof Attr.Word) {
                // A word is tried as a predefined color, then as a style, then as a width keyword,
                // so a word found in more than one set goes to the first match.
                if (ColorSpec.predefinedColors.containsKey(a.word())) {
                    if (color_seen)
                        throw new ParserException("Duplicated color specification in shorthand: " + name + "=\"" + s + "\"");
                    color_seen = true;
                    colorComponent.process(a,context);
                } else if (styles.containsKey(a.word())) {
                    if (style_seen)
                        throw new ParserException("Duplicated style specification in shorthand: " + name + "=\"" + s + "\"");
                    style_seen = true;
                    styleComponent.process(a,context);
                } else if (widths.containsKey(a.word())) {
                    if (width_seen)
                        throw new ParserException("Duplicated width specification in shorthand: " + name + "=\"" + s + "\"");
                    width_seen = true;
                    widthComponent.process(a,context);
                } else {
                    throw new ParserException("Unrecognized token " + a.word() + " in shorthand: " + name + "=\"" + s + "\"");
                }
            } else {
                throw new ParserException("Incorrect token type " + a.getTypeName() + " in shorthand: " + name + "=\"" + s + "\"");
            }
        }
    }
}
