package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** The special parser for a color attribute that sets the corresponding field in the context object */
public class ColorProperty extends ColorSpec {
	public ColorProperty(String name, String defvalue) throws ParserException {
		super(name, defvalue);
	}

	protected Attr normalize(Attr v, ParserContext context) throws ParserException {
		// The normalized color is also kept in context.color; the cast assumes the superclass
		// always yields an Attr.Color.
		context.color = (Attr.Color)super.normalize(v, context);
		return context.color;
	}
}
