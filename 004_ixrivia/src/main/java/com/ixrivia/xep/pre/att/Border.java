/*
 * Expands a four-sided shorthand by passing the same unparsed value to the -top, -bottom, -right
 * and -left properties, which are looked up by name when the shorthand is constructed.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class Border extends Attn {
    private Attn top, bottom, left, right;

    public Border(String n) throws ParserException {
        super(n);
        top = Attn.byName(n+"-top");
        bottom = Attn.byName(n+"-bottom");
        right = Attn.byName(n+"-right");
        left = Attn.byName(n+"-left");
    }

    public void process(String s, ParserContext context) throws ParserException {
        top.process(s,context);
        bottom.process(s,context);
        right.process(s,context);
        left.process(s,context);
    }


}
