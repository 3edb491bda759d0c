/*
 * Implements max() on two numeric operands. The result stays deferred while either side is
 * unresolved or the two kinds cannot be compared yet.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

public final class Maximum extends BinaryArithmetic {

    public Maximum() {
    }

    public Maximum(Attr arg1, Attr arg2) {
        super(arg1, arg2);
    }

    public String toString() {
        return "max(" + arg1 + ", " + arg2 + ")";
    }

    protected Attr calculate(Attr v1, Attr v2) throws ParserException {
        if (v1 instanceof Expr || v2 instanceof Expr) {
            return (v1 == arg1 && v2 == arg2)
                    ? (Attr) this
                    : (Attr) new Maximum(v1, v2);
        }
        if (v1 instanceof Numeric && v2 instanceof Numeric) {
            // A percentage mixed with a non-percentage, or a length with an em-length in either
            // order, keeps the node. For example, max(5pt, 1em) waits until evaluation.
            if (v1 instanceof Percentage && !(v2 instanceof Percentage)
                    || !(v1 instanceof Percentage) && v2 instanceof Percentage
                    || v1 instanceof Length && v2 instanceof EMLength
                    || v2 instanceof Length && v1 instanceof EMLength) {
                return (v1 == arg1 && v2 == arg2) ? (Attr) this : (Attr) new Maximum(v1, v2);
            }
            // v1 is chosen only when greater reports it larger, otherwise v2. The winning operand
            // object itself is returned, not a copy.
            return ((Numeric) v1).greater((Numeric) v2) ? v1 : v2;
        } else {
            throw new ParserException("Cannot compare " + v1.getTypeName() + " to " + v2.getTypeName());
        }
    }
}
