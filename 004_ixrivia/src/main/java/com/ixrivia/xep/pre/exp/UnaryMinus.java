/*
 * Negates a numeric operand through its minus method, keeps a UnaryMinus node while the operand is
 * still an expression, and rejects other types with a parse error.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

/**
 * Unary minus expression.
 *
 */
public final class UnaryMinus extends UnaryArithmetic {

    public UnaryMinus() {
    }

    public UnaryMinus(Attr arg) {
        super(arg);
    }

    @Override
    public String toString() {
        return "-(" + arg + ")";
    }

    @Override
    protected Attr calculate(Attr a) throws ParserException {
        if (a instanceof Expr) {
            // Returning this when the operand object is unchanged avoids rebuilding an identical
            // node.
            return (a == arg) ? this : new UnaryMinus(a);
        } else if (a instanceof Attr.Numeric) {
            return ((Attr.Numeric) a).minus();
        } else {
            throw new ParserException("Cannot invert sign of type "
                    + a.getTypeName());
        }
    }
}
