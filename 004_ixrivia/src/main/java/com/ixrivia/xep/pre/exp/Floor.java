/*
 * Implements floor(). Counts are returned unchanged, ratios are rounded down to a count, and any
 * other resolved type is an error.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

public final class Floor extends UnaryArithmetic {

    public Floor() {
    }

    public Floor(Attr arg) {
        super(arg);
    }

    public String toString() {
        return "floor(" + arg + ")";
    }

    protected Attr calculate(Attr v) throws ParserException {
        if (v instanceof Expr) {
            return (v == arg) ? (Attr) this : new Floor(v);
        }
        if (v instanceof Count) {
            return v;
        }
        if (v instanceof Ratio) {
            // Math.floor rounds toward negative infinity before the int cast, so 2.9 gives 2 and
            // -2.5 gives -3.
            return Count.create((int) Math.floor(((Ratio) v).ratio()));
        } else {
            throw new ParserException("Cannot take floor() of type " + v.getTypeName());
        }
    }
}
