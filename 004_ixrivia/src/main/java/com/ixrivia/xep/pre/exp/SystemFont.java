/*
 * Computes system-font(font [, property]): one font characteristic of a system font. The font name
 * selects a shorthand string in FontSpec.sysFonts. That string is parsed into tokens and sorted
 * into style, weight, variant, size and family, and the property name picks one of them. Without a
 * second argument, the call stays pending at parse time; evaluate then uses the name of the
 * property being resolved. Non-word arguments, unknown fonts and properties without a value raise
 * ParserException.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;
import com.ixrivia.xep.pre.att.FontSpec;

import java.util.Enumeration;

/**
 * Class SystemFont supports the system-font() function: one characteristic of a system font, as
 * the font shorthand defines the system fonts (FontSpec.sysFonts). The second argument names the
 * property; without it, the property being resolved is meant.
 *
 */
public class SystemFont extends Expr {

    /**
     * The font-name argument, and the optional property-name argument; P null means the resolved
     * property is meant.
     */
    protected Attr F = null;
    protected Attr P = null;

    @Override
    public String toString() {
        return "system-font(" + F + (P == null ? "" : ", " + P) + ")";
    }

    public SystemFont() {
    }

    public SystemFont(Attr arg1, Attr arg2) {
        F = arg1;
        P = arg2;
    }

    @Override
    public Attr initialize(Attr[] args) throws ParserException {
        if (args == null || args.length < 1 || args.length > 2) {
            throw new ParserException("system-font() function requires 1 or 2 arguments");
        }
        F = args[0];
        P = args.length == 2 ? args[1] : null;
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        Attr f = F.preevaluate();
        Attr p = (P == null ? null : P.preevaluate());
        // Without a property name, the value waits for the property being resolved.
        if (p == null || f instanceof Expr || p instanceof Expr) {
            // As in system-color(), an unchanged node is reused, and one with reduced arguments is
            // rebuilt rather than modified.
            return (f == F && p == P) ? this : new SystemFont(f, p);
        }
        return calculate(f, p);
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n) throws ParserException {
        // Without P, the resolved attribute's name becomes the word; resolving font-weight passes
        // "font-weight".
        return calculate(F.evaluate(pc, n), P == null ? Attr.Word.create(n.name) : P.evaluate(pc, n));
    }

    final protected Attr calculate(Attr f, Attr p) throws ParserException {
        if (!(f instanceof Attr.Word) || !(p instanceof Attr.Word)) {
            throw new ParserException("Arguments of system-font() function must be names");
        }
        String spec = (String) FontSpec.sysFonts.get(f.word());
        if (spec == null) {
            throw new ParserException("Unknown system font: " + f.word());
        }
        // The shorthand gives style, weight and variant words, then the size, then the family.
        Attr size = null;
        String family = null;
        String style = "normal", weight = "normal", variant = "normal";
        // Tokens before the first length are style, variant or weight words, the first length is
        // the size, and words after it join into the family; "italic bold 12pt sans serif" gives
        // italic, bold, 12pt, "sans serif". A later weight word replaces an earlier one, and other
        // tokens are skipped.
        for (Enumeration e = AttributeParser.parseShorthand(spec).elements(); e.hasMoreElements(); ) {
            Attr a = ((Token) e.nextElement()).value;
            if (size == null && a instanceof Attr.Length) {
                size = a;
            } else if (size != null && a instanceof Attr.Word) {
                family = (family == null ? "" : family + " ") + a.word();
            } else if (a instanceof Attr.Word) {
                String w = a.word();
                if (w.equals("italic") || w.equals("oblique")) style = w;
                else if (w.equals("small-caps")) variant = w;
                else weight = w;
            }
        }
        String prop = p.word();
        if (prop.equals("font-size")) return size;
        if (prop.equals("font-family")) return Word.create(family);
        if (prop.equals("font-style")) return Word.create(style);
        if (prop.equals("font-weight")) return Word.create(weight);
        if (prop.equals("font-variant")) return Word.create(variant);
        // These properties have no part in the shorthand, so they get fixed values whatever the
        // font.
        if (prop.equals("font-stretch") || prop.equals("line-height")) return Word.create("normal");
        if (prop.equals("font-size-adjust")) return Word.create("none");
        throw new ParserException("system-font() has no value for property " + prop);
    }
}
