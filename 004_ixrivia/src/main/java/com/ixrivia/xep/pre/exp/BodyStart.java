/*
 * Implements body-start(). It evaluates to a word formed by prefixing the context's listid, so an
 * id of 7 gives body-start:7.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public final class BodyStart extends ZeroArityExpr {

    public BodyStart() {
    }

    public String toString() {
        return "body-start()";
    }

    public Attr evaluate(ParserContext pc, Attn a) throws ParserException {
        return Word.create("body-start:" + pc.listid);
    }
}
