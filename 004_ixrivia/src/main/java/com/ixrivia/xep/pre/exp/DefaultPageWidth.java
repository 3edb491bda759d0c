/*
 * Implements default-page-width(), which evaluates to a length taken from the session's configured
 * page width.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;

public final class DefaultPageWidth extends ZeroArityExpr {

    public DefaultPageWidth() {
    }

    public String toString() {
        return "default-page-width()";
    }

    /**
     * This node is kept through preevaluation because the width is only reachable through the
     * parser context at evaluation time.
     */
    public Attr preevaluate() {
        return this;
    }

    public Attr evaluate(ParserContext pc, Attn a) {
        return Length.create(pc.session.config.PAGE_WIDTH);
    }
}
