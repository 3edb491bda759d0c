/*
 * Checks that a watermark image URL can be resolved against the context base URL. If it can, the
 * URL is stored exactly as written, plus the base URL when one exists. If building the URLSpec
 * throws, only a warning is logged and nothing is recorded.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class WatermarkImageURL extends URLAttr {
	public WatermarkImageURL(String s) throws ParserException {
		super(s);
	}

	public void process(String value, ParserContext context) throws ParserException {
		String url = parseURL(value);

		URLSpec urlSpec = null;
		try {
			urlSpec = new URLSpec(context.baseURL, url);
		} catch (Exception e) {
			// This warning is the only effect of a failure, so the attribute stays unset.
			context.session.warning("Could not retrieve image from '" + urlSpec + "': " + e.toString());
			return;
		}
		context.addAttribute(this, Attr.Word.createUncached(url));
		if (context.baseURL != null)
			context.addAttribute(Attn.$image_base_url, Attr.Word.createUncached(context.baseURL.toString()));
	}
}
