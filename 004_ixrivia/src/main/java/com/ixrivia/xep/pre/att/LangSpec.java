/*
 * Splits a language value at its first hyphen into the language and country attributes.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** LangSpec splits a "language-country" expression into the language and country attributes. */
public class LangSpec extends Attn {
	public LangSpec(String name) throws ParserException {
		super(name);
	}

	public void process(String v, ParserContext context) throws ParserException {
		if (v.trim().equals("inherit")) {
			$language.process("inherit", context);
			$country.process("inherit", context);
			return;
		} 
		
		v = v.trim();
		// "en-US" gives en and US, and "en-GB-x" gives en and GB-x; with no hyphen, any country
		// set earlier is removed.
		int pos =  v.indexOf('-');
		if (pos == -1) {
			$language.process(v, context);
			context.removeAttribute($country);
		} else {
			$language.process(v.substring(0, pos), context);
			$country.process(v.substring(pos+1), context);
		}
	}
}
