/*
 * Represents a parenthesised subexpression with no meaning of its own. Preevaluation and
 * evaluation both go straight to the enclosed argument, so the brackets disappear once that
 * argument resolves.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public final class Bracketed extends Expr {

    protected Attr arg = null;

    public Bracketed() {
    }

    public Bracketed(Attr arg) {
        this.arg = arg;
    }

    public String toString() {
        return "(" + arg + ")";
    }

    public Attr initialize(Attr[] args) throws ParserException {
        // Only the first element is read. A null array throws NullPointerException, an empty one
        // throws ArrayIndexOutOfBoundsException, and extra elements are ignored.
        arg = args[0];
        return preevaluate();
    }

    public Attr preevaluate() throws ParserException {
        return arg.preevaluate();
    }

    public Attr evaluate(ParserContext pc, Attn a) throws ParserException {
        return arg.evaluate(pc, a);
    }
}
