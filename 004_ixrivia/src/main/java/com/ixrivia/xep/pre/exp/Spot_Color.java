/*
 * Builds a spot color from a colorant name, a tint and an optional alternate color, as used by the
 * #SpotColor profile of rgb-icc(). Initialization checks that at least two arguments exist and
 * builds the alternate from any trailing profile arguments. Preevaluation and evaluation then
 * resolve all three parts and share calculate, which returns a Spot_Color node while any part is
 * still an expression. Once all are values, a missing alternate is looked up in the default spot
 * color list by colorant name, falling back to grayscale 0.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.graphics.SpotColorList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * Class Spot_Color supports "#SpotColor" function
 * of the rgb-icc() function.
 *
 */
public class Spot_Color extends Expr {

    /**
     * C holds the colorant name, T the tint and A the alternate color, which stays null when only
     * two arguments were given.
     */
    protected Attr C = null;
    protected Attr T = null;
    protected Attr A = null;

    @Override
    public String toString() {
        return "spotcolor(" + C + ", " + T + ", " + A + ")";
    }

    public Spot_Color() {
    }

    public Spot_Color(Attr arg1, Attr arg2, Attr arg3) {
        C = arg1;
        T = arg2;
        A = arg3;
    }

    @Override
    public Attr initialize(Attr[] args) throws ParserException {
        if (args == null) {
            throw new ParserException("spotcolor() function requires 2 or more arguments");
        }
        if (args.length < 2) {
            throw new ParserException("spotcolor() function requires 2 or more arguments");
        }
        C = args[0];
        T = args[1];
        A = selectAlternateColor(args);
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        // A is optional, so it is resolved only when present; null is passed on to calculate
        // unchanged.
        return calculate(C.preevaluate(), T.preevaluate(), (A == null ? null : A.preevaluate()));
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n) throws ParserException {
        return calculate(C.evaluate(pc, n), T.evaluate(pc, n), (A == null ? null : A.evaluate(pc, n)));
    }

    final protected Attr calculate(Attr arg1, Attr arg2, Attr arg3)
            throws ParserException {
        if (arg1 instanceof Expr || (arg2 != null && arg2 instanceof Expr)
                || (arg3 != null && arg3 instanceof Expr)) {
            return (arg1 == C && arg2 == T && arg3 == A) ? this : new Spot_Color(arg1, arg2, arg3);
        } else {
            if (!(arg1 instanceof Attr.Word)) {
                throw new ParserException("Argument of spotcolor() function cannot be of type "
                        + arg1.getTypeName());
            }

            // An explicit alternate must already be a grayscale or CMYK color; any other value
            // type is rejected.
            if (arg3 != null
                    && !((arg3 instanceof Attr.Color.Grayscale) || (arg3 instanceof Attr.Color.CMYK))) {
                throw new ParserException("Argument of spotcolor() function cannot be of type "
                        + arg3.getTypeName());
            }

            String colorant = arg1.word();
            Attr.Color.Opaque altcolor = (Attr.Color.Opaque) arg3;
            if (altcolor == null) {
                // The lookup by colorant name gives four CMYK components when the list knows the
                // colorant; otherwise grayscale 0 is used.
                double[] c_m_y_k = SpotColorList.dflt.getCMYK(colorant);
                if (c_m_y_k != null) {
                    altcolor = Attr.Color.CMYK.create(c_m_y_k[0], c_m_y_k[1], c_m_y_k[2], c_m_y_k[3]);
                } else {
                    altcolor = Attr.Color.Grayscale.create(0);
                }
            }

            return Attr.Color.SpotColor.create(colorant, altcolor, extractColorComponent(arg2));
        }
    }

    private double extractColorComponent(Attr c) throws ParserException {
        double d = 0;

        // The tint is taken as a fraction: a percentage of 40 gives 0.4, Ratio 0.4 stays 0.4, and
        // Count 1 gives 1, with clamping to 0..1 afterwards.
        if (c instanceof Attr.Percentage) {
            d = c.percentage() / 100.;
        } else if (c instanceof Attr.Ratio) {
            d = c.ratio();
        } else if (c instanceof Attr.Count) {
            d = c.count();
        } else {
            throw new ParserException("Argument of spotcolor() function cannot be of type "
                    + c.getTypeName());
        }

        if (d < 0.) {
            d = 0;
        }
        if (d > 1.) {
            d = 1;
        }

        return d;
    }

    final protected Attr selectAlternateColor(Attr[] args) throws ParserException {

        // Arguments beyond the tint are a profile name followed by its components: #Grayscale
        // needs one more (four in all) and #CMYK four more (seven in all); any other word, or a
        // non-word, is rejected.
        if (args.length < 3) {
            return null;
        }

        Attr a = args[2];

        if (a instanceof Attr.Word) {
            if ("#Grayscale".equals(a.word())) {
                if (args.length == 4) {
                    return new Grayscale_Color().initialize(new Attr[]{args[3]});
                } else {
                    throw new ParserException("Built-in #Grayscale profile takes 1 argument");
                }
            } else if ("#CMYK".equals(a.word())) {
                if (args.length == 7) {
                    return new CMYK_Color().initialize(new Attr[]{args[3], args[4], args[5], args[6]});
                } else {
                    throw new ParserException("Built-in #CMYK profile takes 4 arguments");
                }
            } else {
                throw new ParserException("Invalid profile name for alternate color (should be #Grayscale or #CMYK): "
                        + a.word());
            }
        } else {
            throw new ParserException("Color profile name in spotcolor() function cannot be of type "
                    + a.getTypeName());
        }
    }
}
