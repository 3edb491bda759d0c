/*
 * Multiplies two operands, folding two numeric values into one result and keeping a Multiply node
 * while either operand is still an expression; any other pairing is a parse error.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

/**
 * Multiplication expression.
 *
 */
public final class Multiply extends BinaryArithmetic {

    public Multiply() {
    }

    public Multiply(Attr arg1, Attr arg2) {
        super(arg1, arg2);
    }

    @Override
    public String toString() {
        return "(" + arg1 + " * " + arg2 + ")";
    }

    @Override
    protected Attr calculate(Attr a1, Attr a2) throws ParserException {
        if (a1 instanceof Expr || a2 instanceof Expr) {
            if (a1 == arg1 && a2 == arg2) {
                return this;
            } else {
                return new Multiply(a1, a2);
            }
        }
        // Unlike addition or remainder here, no percentage or EMLength pairing is held back, so
        // every numeric pair goes straight to multiply.
        if (a1 instanceof Attr.Numeric && a2 instanceof Attr.Numeric) {
            return ((Attr.Numeric) a1).multiply((Attr.Numeric) a2);
        } else {
            throw new ParserException("Cannot multiply type "
                    + a1.getTypeName() + " by type " + a2.getTypeName());
        }
    }
}
