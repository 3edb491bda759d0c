/*
 * Implements subtraction of the second operand from the first. The result stays deferred while
 * either side is unresolved or the two kinds cannot be combined yet.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

public final class Minus extends BinaryArithmetic {

    public Minus() {
    }

    public Minus(Attr arg1, Attr arg2) {
        super(arg1, arg2);
    }

    public String toString() {
        return "(" + arg1 + " - " + arg2 + ")";
    }

    protected Attr calculate(Attr v1, Attr v2) throws ParserException {
        if (v1 instanceof Expr || v2 instanceof Expr) {
            return (v1 == arg1 && v2 == arg2) ? (Attr) this : (Attr) new Minus(v1, v2);
        }
        if (v1 instanceof Numeric && v2 instanceof Numeric) {
            // A percentage mixed with a non-percentage, or a length with an em-length in either
            // order, keeps the node. For example, 20% - 4pt stays a Minus until evaluation.
            if (v1 instanceof Percentage && !(v2 instanceof Percentage)
                    || !(v1 instanceof Percentage) && v2 instanceof Percentage
                    || v1 instanceof Length && v2 instanceof EMLength
                    || v2 instanceof Length && v1 instanceof EMLength) {
                return (v1 == arg1 && v2 == arg2) ? (Attr) this : (Attr) new Minus(v1, v2);
            }
            return ((Numeric) v1).subtract((Numeric) v2);
        } else {
            // The message names the second operand's type before the first's, to match the
            // "subtract from" wording.
            throw new ParserException("Cannot subtract type " + v2.getTypeName() + " from type " + v1.getTypeName());
        }
    }
}
