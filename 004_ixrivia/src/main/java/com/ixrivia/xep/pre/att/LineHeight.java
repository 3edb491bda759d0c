package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 *	Line height setting recognizes units (mm, pt, etc.) to signal that it should be taken as of same measure as font
 *	size and corresponding setting. Otherwise, if line height was specified as unitless value, line height will be
 *	a multiple of font size.
 */
public class LineHeight extends Typed implements ResolvablePercents {
   	public LineHeight(String name, String defvalue) throws ParserException {
		super(name, defvalue, 10);
		// With a 10pt font size, "normal" becomes the ratio 1.2 and is scaled to 12pt.
		addAlias("normal", "1.2");
	}
	public Attr.Scalable getPercentBase(ParserContext context) {
		// Uses whatever font size was last normalized into the context, so font-size must be
		// processed first to apply here.
		return context.fontSize;
	}
	public Attr postprocess(Attr val, ParserContext context) throws ParserException {
		// unitless values are scaled by the font size
		return val instanceof Attr.Ratio? context.fontSize.scale(val.ratio()) : val;
	}
}
