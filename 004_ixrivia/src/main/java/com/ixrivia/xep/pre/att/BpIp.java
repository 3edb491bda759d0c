/*
 * Compound property whose value goes unchanged to both its block- and inline-progression
 * components, named by suffixing the property name; resolveAlias returns the block-progression
 * component.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class BpIp extends Attn implements Alias {
    private Attn bp,ip;

    public BpIp(String n) throws ParserException {
        super(n);
        bp = Attn.byName(n+".block-progression-direction");
        ip = Attn.byName(n+".inline-progression-direction");
    }

    public void process(String s, ParserContext context) throws ParserException {
        bp.process(s,context);
        ip.process(s,context);
    }

    public Attn resolveAlias(ParserContext context) {
        return bp;
    }
}
