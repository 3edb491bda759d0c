package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** KeepSpec represents an alias attribute that takes an assignment to all three attributes that constitute
 *	a "keep" family - within-line, within-column and within-page.
 */
public class KeepSpec extends Attn implements Alias {
	private Attn line;
	private Attn column;
	private Attn page;

	public Attn resolveAlias(ParserContext context) {
		// As an alias it stands for the within-column component.
		return column;
	}

	public KeepSpec(String name) throws ParserException {
		super(name);
		line = byName(name+".within-line");
		column = byName(name+".within-column");
		page = byName(name+".within-page");
	}

	public void process(String val, ParserContext context) throws ParserException {
		// The same value is assigned to all three components.
		line.process(val, context);
		column.process(val, context);
		page.process(val, context);
	}
}
