/*
 * Builds a registration color from one component, as used for the #Registration profile of
 * rgb-icc(). The component is resolved, scaled to 0..1 and passed to the registration color
 * factory, or kept in a Registration_Color node while it is still an expression.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * Class Registration_Color supports "#Registration" function
 * of the rgb-icc() function.
 *
 */
public class Registration_Color extends Expr {

    protected Attr G = null;

    @Override
    public String toString() {
        return "grayscale(" + G + ")";
    }

    public Registration_Color() {
    }

    public Registration_Color(Attr arg) {
        G = arg;
    }

    @Override
    public Attr initialize(Attr[] args) throws ParserException {
        // Exactly one argument is required; null and any other length fail before G is set.
        if (args == null) {
            throw new ParserException("grayscale() function requires 1 argument");
        }
        if (args.length != 1) {
            throw new ParserException("grayscale() function requires 1 argument");
        }
        G = args[0];
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        return calculate(G.preevaluate());
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n) throws ParserException {
        return calculate(G.evaluate(pc, n));
    }

    final protected Attr calculate(Attr a)
            throws ParserException {
        if (a instanceof Expr) {
            return (a == G) ? this : new Registration_Color(a);
        } else {
            return Attr.Color.Registration.create(extractColorComponent(a));
        }
    }

    private double extractColorComponent(Attr c) throws ParserException {
        double d = 0;

        // Unlike rgb(), counts and ratios are taken as the fraction itself, not divided by 255:
        // Ratio 0.3 stays 0.3, and a percentage of 30 also gives 0.3.
        if (c instanceof Attr.Percentage) {
            d = c.percentage() / 100.;
        } else if (c instanceof Attr.Ratio) {
            d = c.ratio();
        } else if (c instanceof Attr.Count) {
            d = c.count();
        } else {
            throw new ParserException("Argument of registration() function cannot be of type "
                    + c.getTypeName());
        }

        // Clamping keeps the value in 0..1, so Count 2 becomes 1 and a negative value becomes 0.
        if (d < 0.) {
            d = 0;
        }
        if (d > 1.) {
            d = 1;
        }

        return d;
    }

}
