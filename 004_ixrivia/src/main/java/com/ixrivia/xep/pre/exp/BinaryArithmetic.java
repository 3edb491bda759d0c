/*
 * Base class for two-argument arithmetic nodes. initialize stores the operands. preevaluate
 * resolves what it can without a context, and evaluate resolves both operands against a parser
 * context. Both paths pass the results to the subclass's calculate, which returns either a final
 * value or a node that still needs evaluation.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public abstract class BinaryArithmetic extends Expr {

    protected Attr arg1 = null;
    protected Attr arg2 = null;

    public BinaryArithmetic() {
        this(null, null);
    }

    public BinaryArithmetic(Attr arg1, Attr arg2) {
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public abstract String toString();

    /**
     * Exactly two arguments are required, and a null array and a wrong count fail with separate
     * messages. The return value is the preevaluated result, which may be a plain value rather
     * than this node.
     */
    public final Attr initialize(Attr[] args) throws ParserException {
        if (args == null) {
            throw new ParserException("A binary arithmetic expression must have two arguments");
        }
        if (args.length != 2) {
            throw new ParserException("Invalid number of arguments in a binary arithmetic expression");
        }
        arg1 = args[0];
        arg2 = args[1];
        return preevaluate();
    }

    public final Attr preevaluate() throws ParserException {
        // Both operands are resolved, left first, before calculate compares them with the stored
        // fields to decide whether to reuse this node.
        return calculate(arg1.preevaluate(), arg2.preevaluate());
    }

    public final Attr evaluate(ParserContext pc, Attn a) throws ParserException {
        return calculate(arg1.evaluate(pc, a), arg2.evaluate(pc, a));
    }

    protected abstract Attr calculate(Attr v1, Attr v2) throws ParserException;
}
