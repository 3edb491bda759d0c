/*
 * Implements grayscale() with one component, a number or a percentage. initialize checks that
 * there is exactly one argument. Both preevaluate and evaluate resolve it before calculate runs.
 * calculate keeps the call deferred while the component is still an expression, and otherwise
 * builds a grayscale color from a fraction between 0 and 1.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

// grayscale(<number> OR <percentage>)
public class Grayscale_Color extends Expr {

    /**
     * This is the raw argument. Comparing it by identity with the resolved value lets calculate
     * reuse this node.
     */
    protected Attr G = null;

    public String toString() {
        return "grayscale(" + G + ")";
    }

    public Grayscale_Color() {
    }

    public Grayscale_Color(Attr G) {
        this.G = G;
    }

    public Attr initialize(Attr[] args) throws ParserException {
        if (args == null) {
            throw new ParserException("grayscale() function requires 1 argument");
        }
        if (args.length != 1) {
            throw new ParserException("grayscale() function requires 1 argument");
        }
        G = args[0];
        return preevaluate();
    }

    public final Attr preevaluate() throws ParserException {
        return calculate(G.preevaluate());
    }

    public final Attr evaluate(ParserContext pc, Attn a) throws ParserException {
        return calculate(G.evaluate(pc, a));
    }

    protected final Attr calculate(Attr g) throws ParserException {
        if (g instanceof Expr) {
            // An unchanged unresolved argument returns this node. A changed one is wrapped in a
            // new node, so partial resolution is kept for later.
            return (g == G) ? (Attr) this : (Attr) new Grayscale_Color(g);
        }
        double _g = extractColorComponent(g);
        return Color.Grayscale.create(_g);
    }

    private double extractColorComponent(Attr v) throws ParserException {
        double c = 0;
        if (v instanceof Percentage) {
            // A percentage is divided by 100, so 25% becomes 0.25. A ratio or a count is taken as
            // it is.
            c = ((Percentage) v).percentage() / 100.0;
        } else if (v instanceof Ratio) {
            c = ((Ratio) v).ratio();
        } else if (v instanceof Count) {
            c = ((Count) v).count();
        } else {
            throw new ParserException("Argument of grayscale() function cannot be of type " + v.getTypeName());
        }
        // Values are clamped, not rejected. For example, a ratio of 1.2 becomes 1 and -0.3 becomes
        // 0.
        if (c < 0) {
            c = 0;
        }
        if (c > 1) {
            c = 1;
        }
        return c;
    }
}
