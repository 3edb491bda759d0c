/*
 * Implements cmyk() with four components, each a number or a percentage. initialize checks the
 * count and stores the arguments, and both preevaluate and evaluate resolve all four components
 * before calling calculate. calculate keeps the call deferred while any component is still an
 * expression. Otherwise it turns each component into a fraction between 0 and 1 and builds a CMYK
 * color from them.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

// cmyk(<number> OR <percentage>, <number> OR <percentage>, <number> OR <percentage>, <number> OR <percentage>)
public class CMYK_Color extends Expr {

    /**
     * These are the raw component arguments, which may be unresolved expressions. calculate checks
     * resolved values against them by identity to tell whether a new node is needed.
     */
    protected Attr C = null;
    protected Attr M = null;
    protected Attr Y = null;
    protected Attr K = null;

    public String toString() {
        return "cmyk(" + C + ", " + M + ", " + Y + ", " + K + ")";
    }

    public CMYK_Color() {
    }

    public CMYK_Color(Attr _C, Attr _M, Attr _Y, Attr _K) {
        C = _C;
        M = _M;
        Y = _Y;
        K = _K;
    }

    public Attr initialize(Attr[] args) throws ParserException {
        if (args == null) {
            throw new ParserException("cmyk() function requires 4 arguments");
        }
        if (args.length != 4) {
            throw new ParserException("cmyk() function requires 4 arguments");
        }
        C = args[0];
        M = args[1];
        Y = args[2];
        K = args[3];
        return preevaluate();
    }

    public final Attr preevaluate() throws ParserException {
        return calculate(C.preevaluate(), M.preevaluate(), Y.preevaluate(), K.preevaluate());
    }

    public final Attr evaluate(ParserContext pc, Attn a) throws ParserException {
        return calculate(C.evaluate(pc, a), M.evaluate(pc, a), Y.evaluate(pc, a), K.evaluate(pc, a));
    }

    protected final Attr calculate(Attr c, Attr m, Attr y, Attr k) throws ParserException {
        if (c instanceof Expr || m instanceof Expr || y instanceof Expr || k instanceof Expr) {
            // When all four resolved components are identical to the stored ones, this node is
            // reused instead of allocating a copy on every pass that still cannot finish.
            return (c == C && m == M && y == Y && k == K)
                    ? (Attr) this
                    : (Attr) new CMYK_Color(c, m, y, k);
        }
        double _c = extractColorComponent(c);
        double _m = extractColorComponent(m);
        double _y = extractColorComponent(y);
        double _k = extractColorComponent(k);
        return Color.CMYK.create(_c, _m, _y, _k);
    }

    private double extractColorComponent(Attr v) throws ParserException {
        double c = 0;
        if (v instanceof Percentage) {
            // Percentages are divided by 100, so 40% becomes 0.4, while ratios and counts are used
            // as they are.
            c = ((Percentage) v).percentage() / 100.0;
        } else if (v instanceof Ratio) {
            c = ((Ratio) v).ratio();
        } else if (v instanceof Count) {
            c = ((Count) v).count();
        } else {
            throw new ParserException("Argument of cmyk() function cannot be of type " + v.getTypeName());
        }
        // Out-of-range values are clamped, not rejected. For example, 150% becomes 1 and a count
        // of -2 becomes 0.
        if (c < 0) {
            c = 0;
        }
        if (c > 1) {
            c = 1;
        }
        return c;
    }
}
