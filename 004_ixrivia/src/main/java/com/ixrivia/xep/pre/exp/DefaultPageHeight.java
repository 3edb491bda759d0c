package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;

public final class DefaultPageHeight extends ZeroArityExpr {

    public DefaultPageHeight() {
    }

    public String toString() {
        return "default-page-height()";
    }

    /**
     * This stays unevaluated at parse time, because the page height comes from the session
     * configuration, which is reached only through a context.
     */
    public Attr preevaluate() {
        return this;
    }

    public Attr evaluate(ParserContext pc, Attn a) {
        return Length.create(pc.session.config.PAGE_HEIGHT);
    }
}
