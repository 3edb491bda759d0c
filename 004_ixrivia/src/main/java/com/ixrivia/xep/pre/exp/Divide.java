/*
 * Implements div on two operands. The result stays deferred while either side is unresolved or the
 * two kinds cannot yet be combined.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

public final class Divide extends BinaryArithmetic {

    public Divide() {
    }

    public Divide(Attr arg1, Attr arg2) {
        super(arg1, arg2);
    }

    public String toString() {
        return "(" + arg1 + " div " + arg2 + ")";
    }

    protected Attr calculate(Attr v1, Attr v2) throws ParserException {
        if (v1 instanceof Expr || v2 instanceof Expr) {
            return (v1 == arg1 && v2 == arg2) ? (Attr) this : (Attr) new Divide(v1, v2);
        }
        if (v1 instanceof Numeric && v2 instanceof Numeric) {
            // A percentage mixed with a non-percentage, or a length paired with an em-length in
            // either order, keeps the node for later. For example, 10pt div 2em stays a Divide
            // instead of being computed now.
            if (v1 instanceof Percentage && !(v2 instanceof Percentage)
                    || !(v1 instanceof Percentage) && v2 instanceof Percentage
                    || v1 instanceof Length && v2 instanceof EMLength
                    || v2 instanceof Length && v1 instanceof EMLength) {
                return (v1 == arg1 && v2 == arg2) ? (Attr) this : (Attr) new Divide(v1, v2);
            }
            return ((Numeric) v1).divide((Numeric) v2);
        } else {
            // Non-numeric operands, such as a word or a color, cannot be divided and fail here.
            throw new ParserException("Cannot divide type " + v1.getTypeName() + " by type " + v2.getTypeName());
        }
    }
}
