/*
 * Handles proportional-column-width(), which takes one count, ratio or expression argument and is
 * allowed only in the fixed column width attribute. Initialization checks the argument count and
 * preevaluates. Evaluation then records the evaluated argument in the parser context and yields
 * zero length, so the proportional share travels through the context rather than through the
 * returned value.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * Proportional width of a fixed-width column expression.
 *
 */
public final class ProportionalColumnWidth extends Expr {

    protected Attr arg = null;

    public ProportionalColumnWidth() {
    }

    public ProportionalColumnWidth(Attr arg) {
        this.arg = arg;
    }

    @Override
    public String toString() {
        return "proportional-column-width(" + arg + ")";
    }

    @Override
    public final Attr initialize(Attr[] args) throws ParserException {
        // Both a null and a wrong-length array are rejected, so arg is only ever set from a single
        // argument.
        if (args == null) {
            throw new ParserException("proportional-column-width() must have an argument");
        }
        if (args.length != 1) {
            throw new ParserException("Invalid number of arguments proportional-column-width()");
        }
        arg = args[0];
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        Attr a = arg.preevaluate();
        if (a instanceof Expr
                || a instanceof Attr.Count || a instanceof Attr.Ratio) {
            return (a == arg) ? this : new ProportionalColumnWidth(a);
        } else {
            throw new ParserException("Cannot use type " + a.getTypeName() + "inside proportional-column-width()");
        }
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n) throws ParserException {
        // Any other attribute is rejected, so the context field is written only while resolving
        // $column_width_fixed.
        if (n == Attn.$column_width_fixed) {
            Attr a = arg.evaluate(pc, n);
            if (a instanceof Expr
                    || a instanceof Attr.Count
                    || a instanceof Attr.Ratio) {
                pc.proportionalColumnWidth = a;
            } else {
                throw new ParserException("Cannot use type " + a.getTypeName() + "inside proportional-column-width()");
            }
        } else {
            throw new ParserException("Cannot use proportional-column-width() inside attribute " + n.name);
        }
        // The width returned here is always zero; the share itself is available only through
        // pc.proportionalColumnWidth.
        return Attr.zerolength;
    }
}
