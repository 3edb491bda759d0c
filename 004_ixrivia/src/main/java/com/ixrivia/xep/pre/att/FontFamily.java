/*
 * Parses a font-family value from its shorthand tokens and stores the result as one word
 * attribute.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Stack;

/** A font-family property accepts several tokens and therefore needs special processing. */
public class FontFamily extends Attn {
    public FontFamily(String name, String defvalue) {
		super(name);
		defaultValue = Attr.Word.create(defvalue);
	}

    public void process(String val, ParserContext context) throws ParserException {
		Stack stack = AttributeParser.parseShorthand(val);
		Enumeration e = stack.elements();
		String output = "";
		while (e.hasMoreElements()) {
			Token token = (Token)e.nextElement();
			// A type-8 token adds only a comma, with no surrounding space.
			if (token.type == 8) {
				output += ",";
				continue;
			}
			// Any other token that is not type 8192 is dropped with a session warning, and the
			// rest of the value is still used.
			if (token.type != 8192) {
				context.session.warning("Unexpected token in "+name+": "+token.getTypeName());
				continue;
			}
			// Evaluated values are appended with nothing between them, so the tokens A, type 8, B
			// give "A,B".
			output += token.value.evaluate(context, this).toString();
		}
		context.addAttribute(this, Attr.Word.create(output));
	}
}
