package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** <code>Content-type</code> attributes represent a special case: the value "auto" is ignored,
 *	a leading "content-type:" prefix is stripped, and the "namespace-prefix:" notation is rejected.
 */
public class ContentType extends Literal {
	public ContentType(String name, String defvalue) throws ParserException {
		super(name, defvalue);
	}

	public void process(String val, ParserContext context) throws ParserException {
		// Compared before trimming, so only the exact value "auto" is skipped, and no attribute is
		// added for it.
		if (val.equals("auto")) {
			// just do nothing
			return;
		} 
		val = val.trim();
		if (val.startsWith("namespace-prefix:")) {
			throw new ParserException("\"namespace-prefix:\" notation in "+name+" is not supported");
		}
		if (val.startsWith("content-type:")) {
			// 13 is the length of "content-type:"; e.g. "content-type: text/xml" becomes
			// "text/xml".
			val = val.substring(13).trim();
		}
		context.addAttribute(this, Attr.Word.create(val));
	}
}
