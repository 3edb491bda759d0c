/*
 * Rounds a count or ratio to a count, keeping a Round node while the argument is still an
 * expression; other types are a parse error.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

/**
 * Round expression.
 *
 */
public final class Round extends UnaryArithmetic {

    public Round() {
    }

    public Round(Attr arg) {
        super(arg);
    }

    @Override
    public String toString() {
        return "round(" + arg + ")";
    }

    @Override
    protected Attr calculate(Attr a) throws ParserException {
        if (a instanceof Expr) {
            return (a == arg) ? this : new Round(a);
        } else if (a instanceof Attr.Count) {
            return a; //of course it already is rounded
        } else if (a instanceof Attr.Ratio) {
            // Math.round rounds halves upward, so Ratio 2.5 gives 3 and -2.5 gives -2, and the
            // long result is then narrowed to int.
            return Attr.Count.create((int) Math.round(a.ratio()));
        } else {
            throw new ParserException("Cannot take round() of type "
                    + a.getTypeName());
        }
    }
}
