package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** LinkURL stores the parsed URL as given, without resolving it against the base URL.
 */
public class LinkURL extends URLAttr {
	public LinkURL(String name) {
		super(name);
	}

	public void process(String href, ParserContext context) throws ParserException {
		// Unlike ImageURL, the value is neither resolved against the base URL nor fetched.
		context.addAttribute(this, Attr.Word.createUncached(parseURL(href)));
	}
}
