package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** MinOptMax assigns a single value to the ".minimum", ".optimum" and ".maximum" components
 *	of an attribute; as an alias it resolves to the optimum component.
 */
public class MinOptMax extends Attn implements Alias {
	private Attn min;
	private Attn opt;
	private Attn max;

	public Attn resolveAlias(ParserContext context) {
		return opt;
	}

    public MinOptMax(String name) throws ParserException {
		super(name);
		min = byName(name+".minimum");
		opt = byName(name+".optimum");
		max = byName(name+".maximum");
	}
	
	public void process(String val, ParserContext context) throws ParserException {
        // One value goes to all three components; as an alias this attribute stands for the
        // optimum.
        max.process(val, context);
        min.process(val, context);
        opt.process(val, context);
	}
}
