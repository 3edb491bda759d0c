package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 *	Font stretch property maps named widths to ratios; percents are resolved against
 *	the inherited value, or the default value if nothing is inherited.
 */
public class FontStretch extends Typed implements ResolvablePercents {
    public FontStretch(String name, String defvalue) throws ParserException {
		super(name, defvalue, 2);
		// Each step is a factor of about 1.2 from normal: 1.2, 1.44, 1.728, 2.074 upward and
		// 0.833, 0.694, 0.579, 0.482 downward.
		addAlias("ultra-condensed",		"0.482");
		addAlias("extra-condensed",		"0.579");
		addAlias("condensed",			"0.694");
		addAlias("semi-condensed",		"0.833");
		addAlias("normal",				"1.0");
		addAlias("semi-expanded",		"1.2");
		addAlias("expanded",			"1.44");
		addAlias("extra-expanded",		"1.728");
		addAlias("ultra-expanded",		"2.074");
		addAlias("wider",				"120%");
		addAlias("narrower",			"83.3%");
	}
	public Attr.Scalable getPercentBase(ParserContext context) {
		// E.g. "wider" on an inherited 1.0 gives 1.2; with nothing inherited, the default value is
		// the base.
		Attr.Ratio base = (Attr.Ratio)context.inherited.get(this);
		return base != null? base : (Attr.Ratio)defaultValue;
	}
}
