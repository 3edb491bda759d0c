/*
 * Implements label-end(). It evaluates to a word formed by prefixing the context's listid, so an
 * id of 3 gives label-end:3.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public final class LabelEnd extends ZeroArityExpr {

    public LabelEnd() {
    }

    public String toString() {
        return "label-end()";
    }

    public Attr evaluate(ParserContext pc, Attn a) throws ParserException {
        return Word.create("label-end:" + pc.listid);
    }
}
