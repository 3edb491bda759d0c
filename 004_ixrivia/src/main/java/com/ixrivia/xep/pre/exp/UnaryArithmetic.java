/*
 * Base for one-operand expressions: initialize checks for exactly one argument and stores it, and
 * both preevaluate and evaluate resolve that argument and hand the result to the subclass
 * calculate, which either folds it to a value or returns an expression node.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * Unary arithmetic operation. This is the base class for unary minus
 * and round() function.
 *
 */
public abstract class UnaryArithmetic extends Expr {

    /**
     * Stays null after the no-argument constructor until initialize sets it; preevaluate and
     * evaluate dereference it, so they need it set first.
     */
    protected Attr arg = null;

    public UnaryArithmetic() {
        this(null);
    }

    public UnaryArithmetic(Attr arg) {
        this.arg = arg;
    }

    @Override
    abstract public String toString();

    @Override
    public final Attr initialize(Attr[] args) throws ParserException {
        if (args == null) {
            throw new ParserException("A unary arithmetic expression must have an argument");
        } else if (args.length != 1) {
            throw new ParserException("Invalid number of arguments in a unary arithmetic expression");
        }
        arg = args[0];
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        return calculate(arg.preevaluate());
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n)
            throws ParserException {
        return calculate(arg.evaluate(pc, n));
    }

    abstract protected Attr calculate(Attr a) throws ParserException;
}
