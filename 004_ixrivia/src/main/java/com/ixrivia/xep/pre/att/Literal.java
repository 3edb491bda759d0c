package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** Literal represents untouched word value, that is, echo back as it came */
public class Literal extends Attn {
	public Literal(String name) {
		super(name);
		// No default value here; the two-argument constructor sets one.
		defaultValue = null;
	}

	public Literal(String name, String defvalue) throws ParserException {
		this(name);
		defaultValue = Attr.Word.create(defvalue); 
	}

	public void process(String val, ParserContext context) throws ParserException {
		// The string is stored as given, with no trimming; "inherit" takes the parent's value.
		context.addAttribute(this, val.trim().equals("inherit")
			? AttributeParser.parse(val).evaluate(context, this) : Attr.Word.create(val));
	}
}
