/*
 * Implements abs() on one argument, handing the work to the numeric value's own abs once the
 * argument has resolved.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserException;

// abs(<numeric>)
public final class Absolute extends UnaryArithmetic {

    public Absolute() {
    }

    public Absolute(Attr arg) {
        super(arg);
    }

    public String toString() {
        return "abs(" + arg + ")";
    }

    protected Attr calculate(Attr v) throws ParserException {
        if (v instanceof Expr) {
            // While the argument is still an expression the call stays deferred. The same node is
            // returned when nothing changed, so repeated passes allocate nothing.
            return (v == arg) ? (Attr) this : (Attr) new Absolute(v);
        }
        if (v instanceof Numeric) {
            return ((Numeric) v).abs();
        } else {
            throw new ParserException("Cannot take absolute value of type " + v.getTypeName());
        }
    }
}
