/*
 * Unary plus node of the expression tree. calculate returns a numeric operand unchanged and keeps
 * or rebuilds the node while the operand is still an unresolved Expr. Any other type raises
 * ParserException.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

/**
 * Unary plus expression.
 *
 */
public final class UnaryPlus extends UnaryArithmetic {

    public UnaryPlus() {
    }

    public UnaryPlus(Attr arg) {
        super(arg);
    }

    @Override
    public String toString() {
        return "+(" + arg + ")";
    }

    @Override
    protected Attr calculate(Attr a) throws ParserException {
        // An unresolved operand keeps the node; a number is returned unchanged.
        if (a instanceof Expr) {
            // When the operand is the same object, this node is returned and no copy is made.
            return (a == arg) ? this : new UnaryPlus(a);
        } else if (a instanceof Attr.Numeric) {
            return a;
        } else {
            throw new ParserException("Cannot apply unary plus to type "
                    + a.getTypeName());
        }
    }
}
