/*
 * Resolves an external document URL against the context base URL and asks the session's configured
 * cache for its content type. If resolving or the lookup throws, only a warning is logged and no
 * attribute is recorded. Otherwise it stores the URL exactly as written, the base URL when there
 * is one, and the content type when one is known.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

public class ExternalDocumentURL extends URLAttr {
	public ExternalDocumentURL(String name) throws ParserException {
		super(name);
	}

	public void process(String value, ParserContext context) throws ParserException {
		String url = parseURL(value);

		URLSpec urlSpec = null;
		String contentType = null;
		try {
			urlSpec = new URLSpec(context.baseURL, url);
			contentType = context.session.config.cache.getContentType(urlSpec, context.session);
		} catch (Exception e) {
			context.session.warning("Could not retrieve external document from '" + urlSpec + "': " + e.toString());
			return;
		}
		// The stored value is the URL as written, not the resolved URLSpec. The base URL is stored
		// separately under $image_base_url.
		context.addAttribute(this, Attr.Word.createUncached(url));
		if (context.baseURL != null)
			context.addAttribute(Attn.$image_base_url, Attr.Word.createUncached(context.baseURL.toString()));
		if (contentType != null)
			context.addAttribute(Attn.$document_content_type, Attr.Word.create(contentType));
	}
}
