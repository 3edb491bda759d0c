package com.ixrivia.xep.pre.att;

import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/** ImageURL represents an image URL reference: it is resolved against the base URL of the context,
 *	its content type is looked up, and a broken image is substituted if it cannot be retrieved.
 */
public class ImageURL extends URLAttr {
	private Attn contentTypeAttr;

    public ImageURL(String name, String typeAttr) throws ParserException {
		super(name);
     	contentTypeAttr = byName(typeAttr);
	}

	public void process(String src, ParserContext context) throws ParserException {
		// Written first, so the attribute reads "none" whenever the image cannot be resolved and
		// no broken image replaces it.
		context.addAttribute(this, Attr.Word.create("none"));
		if ("none".equals(src)) {
			return;
		}

		String src_name = parseURL(src);
		String src_type = null;
		URLSpec url = null;
		try {
			url = new URLSpec(context.baseURL, src_name);
			src_type = context.session.config.cache.getContentType(url, context.session);
		} catch (Exception ex) {
			// url is still null here if the URLSpec constructor threw.
			context.session.warning("Could not retrieve image from '"+url+"': "+ex.toString());
			URLSpec brokenimageURL = context.session.config.BROKENIMAGE;
			if (brokenimageURL == null) {
				return;
			}
			String brokenimage = brokenimageURL.toString();
			// Stops the recursion when the broken image itself is the source that failed.
			if (brokenimage.equals(src)) {
				return;
			}
			process(brokenimage, context);
			return;
		}
		// Only after the lookup succeeded is the real source stored, replacing "none".
		context.addAttribute(this, Attr.Word.createUncached(src_name));
		if (context.baseURL != null) {
			context.addAttribute($image_base_url, Attr.Word.createUncached(context.baseURL.toString()));
		}
		if (src_type != null) {
			context.addAttribute(contentTypeAttr, Attr.Word.create(src_type));
		}
	}
}
