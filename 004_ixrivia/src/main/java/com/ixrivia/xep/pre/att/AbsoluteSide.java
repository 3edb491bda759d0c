/*
 * Stands for one absolute side of a property and hands every value to one of four
 * writing-mode-relative properties, chosen per element. The constructor builds the four property
 * names from a pattern. resolveAlias picks one of them by writing mode, and both process methods
 * delegate to that pick.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.WritingMode;

public class AbsoluteSide extends Attn implements Alias {

    public Attn resolveAlias(ParserContext context) {
        WritingMode wm = context.activeMode;
        // When this element changes the writing mode and a previous context exists, the side is
        // mapped through the previous context's mode instead of the element's own.
        if (context.element.changeWritingMode && context.prev != null) {
            wm = context.prev.activeMode;
        }
        // wm.sides maps this side to an index in the start, end, before, after order filled by the
        // constructor.
        return substitutions[wm.sides[side]];
    }

    private Parsed []substitutions = new Parsed[4];
    private int side = -1;

    public AbsoluteSide(String n, int side, String pattern) throws ParserException {
        super(n);
        this.side = side;
        // Only the first '*' is replaced; the pattern "border-*-width" yields border-start-width,
        // border-end-width, border-before-width and border-after-width.
        int wildcard = pattern.indexOf((int)'*');
        if (wildcard == -1)
            throw new ParserException("The third argument to create an AbsoluteSide must contain a wildcard character");
        String prefix = pattern.substring(0,wildcard);
        String suffix = pattern.substring(wildcard + 1);
        substitutions[0] = (Parsed)Attn.byName(prefix + "start" + suffix);
        substitutions[1] = (Parsed)Attn.byName(prefix + "end" + suffix);
        substitutions[2] = (Parsed)Attn.byName(prefix + "before" + suffix);
        substitutions[3] = (Parsed)Attn.byName(prefix + "after" + suffix);
    }

    public void process(String s, ParserContext context) throws ParserException {
        ((Parsed)resolveAlias(context)).process(s, context);
    }

    public void process(Attr a, ParserContext context) throws ParserException {
        ((Parsed)resolveAlias(context)).process(a, context);
    }
}
