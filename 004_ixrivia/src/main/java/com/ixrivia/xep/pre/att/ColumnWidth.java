package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** Column-width is processed through column-width-fixed and additionally records
 *	the proportional column width collected during that processing.
 */ 
public class ColumnWidth extends Attn implements Alias {
	public ColumnWidth (String name) {
		super(name);
	}
	public Attn resolveAlias(ParserContext context) {
		return $column_width_fixed;
	}
	public void process(String val, ParserContext context) throws ParserException {
		// Reset to zero first, so only this value contributes and the proportional part stays 0.0
		// when it has none.
		context.proportionalColumnWidth = Attr.Ratio.create(0.0);
		$column_width_fixed.process(val, context);
		// Whatever the fixed-width parser collected is cast and stored as a separate proportional
		// attribute.
		Attr attr = context.proportionalColumnWidth.cast(2);
		context.addAttribute($column_width_proportional, attr);
	}
}
