/*
 * Validates widow and orphan values. The value is cast to the declared types, and any count below
 * 1 is raised to 1, so 0 or -3 becomes 1. A value that cannot be cast raises a ParserException
 * naming the attribute and the value's type.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class WidOrph extends Typed {

    public WidOrph(String s, String t, int flg) throws ParserException {
	super(s, t, flg);
    }

    protected Attr normalize(Attr a, ParserContext c) throws ParserException {
	Attr aa = a.cast(types);
	if (aa != null) {
	    if (aa.count() < 1)
		aa = Attr.Count.create(1);
	    return aa;
	} else {
	    throw new ParserException("Attribute type mismatch: " + name + " cannot have value '" + a + "' of type " + a.getTypeName());
	}
    }
}
