package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

/**
 * A function with no arguments, such as body-start(). Its value comes from the context in
 * evaluate.
 */
public abstract class ZeroArityExpr extends Expr {

    public Attr initialize(Attr[] args) throws ParserException {
        if (args != null && args.length != 0) {
            throw new ParserException(this + " takes no arguments");
        }
        return preevaluate();
    }
}
