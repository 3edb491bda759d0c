/*
 * Makes one property name stand for another. The target is looked up by name at construction,
 * returned by resolveAlias, and receives every value given to process.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class Synonym extends Attn implements Alias {

    private Attn substitution;

    public Attn resolveAlias(ParserContext pc) {
        return substitution;
    }

    public Synonym(String name, String subst) throws ParserException {
        super(name);
        substitution = byName(subst);
    }

    public void process(String value, ParserContext pc) throws ParserException {
        substitution.process(value, pc);
    }

}
