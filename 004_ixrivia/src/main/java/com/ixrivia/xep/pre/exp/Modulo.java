/*
 * Builds the remainder of two operands once their values are known, folding two plain numbers into
 * one result and otherwise keeping an unevaluated Modulo node for a later pass.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

/**
 * Modulo expression.
 *
 */
public final class Modulo extends BinaryArithmetic {

    public Modulo() {
    }

    public Modulo(Attr arg1, Attr arg2) {
        super(arg1, arg2);
    }

    @Override
    public String toString() {
        return "(" + arg1 + " mod " + arg2 + ")";
    }

    @Override
    protected Attr calculate(Attr a1, Attr a2) throws ParserException {
        // An operand that is still an expression keeps the node, and returning this when neither
        // operand object changed avoids building an identical copy.
        if (a1 instanceof Expr || a2 instanceof Expr) {
            if (a1 == arg1 && a2 == arg2) {
                return this;
            } else {
                return new Modulo(a1, a2);
            }
        }
        if (a1 instanceof Attr.Numeric && a2 instanceof Attr.Numeric) {
            // A percentage paired with a non-percentage, or a Length with an EMLength, cannot be
            // folded yet, so the node is kept as it is rather than computed.
            if ((a1 instanceof Attr.Percentage && !(a2 instanceof Attr.Percentage))
                    || (!(a1 instanceof Attr.Percentage) && a2 instanceof Attr.Percentage)
                    || (a1 instanceof Attr.Length && a2 instanceof Attr.EMLength)
                    || (a2 instanceof Attr.Length && a1 instanceof Attr.EMLength)) {
                if (a1 == arg1 && a2 == arg2) {
                    return this;
                } else {
                    return new Modulo(a1, a2);
                }
            }
            return ((Attr.Numeric) a1).modulo((Attr.Numeric) a2);
        } else {
            throw new ParserException("Cannot get a remainder of " + a1.getTypeName()
                    + " modulo " + a2.getTypeName());
        }
    }
}
