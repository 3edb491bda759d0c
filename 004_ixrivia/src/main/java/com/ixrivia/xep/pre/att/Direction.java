package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** Direction property; on elements with id 22 it also sets the direction in the context structure
 */ 
public class Direction extends Enumerated {
	public Direction(String name, String defvalue) throws ParserException {
		super(name, defvalue, new String[] { "ltr", "rtl" });
	}
	public void process(Attr val, ParserContext context) throws ParserException {
		val = val.evaluate(context, this);
		// An expression still left after evaluation cannot be resolved here and is an error.
		if (val instanceof Expr) {
			throw new ParserException("Could not evaluate expression "+val.toString()+" in attribute "+name);
		}
		if(keywords.containsKey(val)) {
			context.addAttribute(this, val);
			// Only elements with id 22 also update context.direction.
			if (context.element.id == 22) {
				context.direction = val;
			}
		} else {
			// Enumerated.normalize always throws, so an unknown value is never stored.
			normalize(val, context);	// and throw the exception
		}
	}
}
