/*
 * Implements ceiling(). Counts are returned unchanged, ratios are rounded up to a count, and any
 * other resolved type is an error.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

public final class Ceiling extends UnaryArithmetic {

    public Ceiling() {
    }

    public Ceiling(Attr arg) {
        super(arg);
    }

    public String toString() {
        return "ceiling(" + arg + ")";
    }

    protected Attr calculate(Attr v) throws ParserException {
        if (v instanceof Expr) {
            return (v == arg) ? (Attr) this : (Attr) new Ceiling(v);
        }
        if (v instanceof Count) {
            return v;
        }
        if (v instanceof Ratio) {
            // Math.ceil rounds toward positive infinity before the int cast, so 2.1 gives 3 and
            // -2.5 gives -2.
            return Count.create((int) Math.ceil(((Ratio) v).ratio()));
        } else {
            throw new ParserException("Cannot take ceiling() of type " + v.getTypeName());
        }
    }
}
