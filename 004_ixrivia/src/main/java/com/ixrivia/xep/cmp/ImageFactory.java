/*
 * Makes images from source attributes for a session, reporting each failure through the session.
 * On failure it returns the broken-image picture in its place, or null when that also fails. The
 * cache and stream hooks consult Server first and fall back to the base factory when it returns
 * null.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.graphics.Image;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.net.Server;
import com.ixrivia.xep.pre.Attr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class ImageFactory extends com.ixrivia.graphics.ImageFactory {
    final URLSpec brokenimage;

    public ImageFactory(FontCatalog fontcatalog, URLCache urlcache, ErrorHandler errorhandler, URLSpec brokenImage) {
	super(fontcatalog, urlcache, errorhandler);
	this.brokenimage = brokenImage;
    }
    
    public Image makeImage(Attr sgn_src, Attr sgn_base, Attr sgn_type, Session session) {
	URLSpec src = null;
	try {
	    // With a base attribute, the source word is resolved relative to the base URL.
	    src = sgn_base == null ? new URLSpec(sgn_src.word()) : new URLSpec(new URLSpec(sgn_base.word()), sgn_src.word());
	} catch (MalformedURLException e) {
	    session.exception("Failed to create image "+sgn_src.word()+" of type "+sgn_type, e);
	    // A malformed URL goes straight to the broken image with no type.
	    return makeImage(brokenimage, null, session);
	}
	return makeImage(src, sgn_type.word(), session);
    }

    public Image makeImage(URLSpec src, String type, Session session) {
	// The type "auto" is passed on as null.
	if ("auto".equals(type)) type = null;
	try {
	    return makeImage(src, type);
	} catch (Exception e) {
	    session.exception("Failed to create image "+src+" of type "+type, e);
	    try {
		return makeImage(brokenimage);
	    } catch (Exception e1) {
		session.exception("Failed to process fallback image "+brokenimage, e1);
		// Callers receive null only when both the requested image and the broken image fail.
		return null;
	    }
	}
    }

    // On a server connection, the file that the client sends for a file: URL is read in its place
    // (Server.clientFile), and the image made from it is cached for that connection only
    // (Server.clientImages).
    protected Image fromCache(URLSpec src) {
	Hashtable images = Server.clientImages(src);
	// A null table means the base cache is used; otherwise lookup is keyed by the URL string.
	return images == null ? super.fromCache(src) : (Image) images.get(src.toString());
    }

    protected void toCache(URLSpec src, Image img) {
	Hashtable images = Server.clientImages(src);
	if (images == null) super.toCache(src, img);
	else images.put(src.toString(), img);
    }

    protected InputStream openStream(URLSpec src) throws IOException {
	byte[] data = Server.clientFile(src);
	// Bytes returned by Server are read from memory instead of opening the URL; the seekable
	// variant below does the same.
	return data == null ? super.openStream(src) : new ByteArrayInputStream(data);
    }

    protected SeekableInput openSeekableStream(URLSpec src) throws IOException {
	byte[] data = Server.clientFile(src);
	return data == null ? super.openSeekableStream(src) : new SeekableByteArrayInputStream(data);
    }
}
