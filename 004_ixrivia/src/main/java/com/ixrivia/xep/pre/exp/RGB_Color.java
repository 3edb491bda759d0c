/*
 * Implements rgb(): three component operands are preevaluated or evaluated and, once none is an
 * expression, each is scaled to the range 0 to 1 and combined into an RGB color. While any
 * component remains an expression, an rgb node holding the current components is returned instead.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * Class RGB_Color supports the rgb() function.
 *
 */
public class RGB_Color extends Expr {

    protected Attr R = null;
    protected Attr G = null;
    protected Attr B = null;

    @Override
    public String toString() {
        return "rgb(" + R + ", " + G + ", " + B + ")";
    }

    public RGB_Color() {
    }

    public RGB_Color(Attr arg1, Attr arg2, Attr arg3) {
        R = arg1;
        G = arg2;
        B = arg3;
    }

    @Override
    public Attr initialize(Attr[] args) throws ParserException {
        if (args == null) {
            throw new ParserException("rgb() function requires 3 arguments");
        }
        if (args.length != 3) {
            throw new ParserException("rgb() function requires 3 arguments");
        }
        R = args[0];
        G = args[1];
        B = args[2];
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        // Preevaluation and evaluation share calculate, differing only in how the three components
        // are resolved.
        return calculate(R.preevaluate(), G.preevaluate(), B.preevaluate());
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n) throws ParserException {
        return calculate(R.evaluate(pc, n), G.evaluate(pc, n), B.evaluate(pc, n));
    }

    final protected Attr calculate(Attr a1, Attr a2, Attr a3)
            throws ParserException {
        if (a1 instanceof Expr || a2 instanceof Expr || a3 instanceof Expr) {
            // Identity with the stored fields means nothing changed, so this is reused instead of
            // a copy.
            return (a1 == R && a2 == G && a3 == B) ? this : new RGB_Color(a1, a2, a3);
        } else {
            double rr = extractColorComponent(a1);
            double gg = extractColorComponent(a2);
            double bb = extractColorComponent(a3);
            return Attr.Color.RGB.create(rr, gg, bb);
        }
    }

    private double extractColorComponent(Attr c) throws ParserException {
        double d = 0;

        // Percentages map 0..100 and counts or ratios map 0..255 onto 0..1; for example Count 128
        // gives about 0.502 and a percentage of 50 gives 0.5.
        if (c instanceof Attr.Percentage) {
            d = c.percentage() / 100.;
        } else if (c instanceof Attr.Ratio) {
            d = c.ratio() / 255.;
        } else if (c instanceof Attr.Count) {
            d = c.count() / 255.;
        } else {
            throw new ParserException("Argument of rgb() function cannot be of type "
                    + c.getTypeName());
        }

        // Out-of-range values are clamped, so Ratio 300 gives 300/255, about 1.18, and then 1;
        // negative values give 0.
        if (d < 0.) {
            d = 0;
        }
        if (d > 1. ) {
            d = 1;
        }

        return d;
    }

}
