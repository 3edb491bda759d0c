package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 *	Font size property maintains a table of aliases for named sizes and records the
 *	normalized font size in the context.
 */ 
public class FontSize extends Typed implements ResolvablePercents {
    public FontSize(String name, String defvalue) throws ParserException {
		super(name, defvalue, 8);

		addAlias("xx-small",	"6.94pt");
		addAlias("x-small",		"8.33pt");
		addAlias("small",		"10pt");
		addAlias("medium",		"12pt");
		addAlias("large",		"14.4pt");
		addAlias("x-large",		"17.28pt");
		addAlias("xx-large",	"20.74pt");

		// Relative keywords are percentages of the base below; with a 10pt base, "larger" gives
		// 12pt.
		addAlias("smaller",		"83.3%");
		addAlias("larger",		"120%");
	}

	/**
	 * Ems and percentages are of the parent's size (the initial one at the root), also when a
	 * font shorthand on the element has set its own size first.
	 */
	public void process(Attr value, ParserContext context) throws ParserException {
		Attr.Length size = context.fontSize;
		context.fontSize = context.prev == null ? (Attr.Length)defaultValue : context.prev.fontSize;
		try {
			super.process(value, context);
		} catch (ParserException e) {
			context.fontSize = size;
			throw e;
		}
	}

	public Attr.Scalable getPercentBase(ParserContext context) {
		return context.fontSize;
	}

	protected Attr normalize(Attr av, ParserContext context) throws ParserException {
		// Storing the result in context.fontSize makes it the base for later percentages and for
		// LineHeight scaling.
		context.fontSize = (Attr.Length)super.normalize(av, context);
		return context.fontSize;
	}
}
