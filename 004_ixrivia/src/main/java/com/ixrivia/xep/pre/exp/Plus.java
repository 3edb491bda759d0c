/*
 * Adds two operands: numeric values are folded into a single result, while an operand that is
 * still an expression, or a pairing that cannot yet be combined, keeps a Plus node so a later
 * evaluation can try again.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

/**
 * Addition expression.
 *
 */
public final class Plus extends BinaryArithmetic {

    public Plus() {
    }

    public Plus(Attr arg1, Attr arg2) {
        super(arg1, arg2);
    }

    @Override
    public String toString() {
        return "(" + arg1 + " + " + arg2 + ")";
    }

    @Override
    protected Attr calculate(Attr a1, Attr a2) throws ParserException {
        // Returning this when both operands are the same objects as the stored ones avoids
        // building an identical node.
        if (a1 instanceof Expr || a2 instanceof Expr) {
            if (a1 == arg1 && a2 == arg2) {
                return this;
            } else {
                return new Plus(a1, a2);
            }
        }
        if (a1 instanceof Attr.Numeric && a2 instanceof Attr.Numeric) {
            // For example a Percentage plus a Length, or a Length plus an EMLength, is held
            // unevaluated rather than added, since these mixes are not combined at this point.
            if ((a1 instanceof Attr.Percentage && !(a2 instanceof Attr.Percentage))
                    || (!(a1 instanceof Attr.Percentage) && a2 instanceof Attr.Percentage)
                    || (a1 instanceof Attr.Length && a2 instanceof Attr.EMLength)
                    || (a2 instanceof Attr.Length && a1 instanceof Attr.EMLength)) {
                if (a1 == arg1 && a2 == arg2) {
                    return this;
                } else {
                    return new Plus(a1, a2);
                }
            }
            return ((Attr.Numeric) a1).add((Attr.Numeric) a2);
        } else {
            throw new ParserException("Cannot add type " + a1.getTypeName()
                    + " to type " + a2.getTypeName());
        }
    }
}
