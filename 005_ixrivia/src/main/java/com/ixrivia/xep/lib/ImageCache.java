/*
 * Keeps on-disk copies of images fetched by URL, one cache per TLS-managed instance, each in its
 * own numbered subdirectory of the temporary directory. process looks up a URL's ImageDescriptor
 * in imgtab. In server mode, a file URL is copied through the server. Otherwise a connection is
 * opened and the image is downloaded again unless the cached copy is still fresh. Every file
 * written is recorded in filelist, so clear, which finalize also calls, can delete the files and
 * empty the table.
 */
package com.ixrivia.xep.lib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.TLS;
import com.ixrivia.util.TLSInstance;
import com.ixrivia.xep.net.ProtocolException;
import com.ixrivia.xep.net.Server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * This class implements a container for on-disk copies
 * of images retrieved throughout the session (under
 * control of the given TLS instance).
 *
 */
public class ImageCache extends TLSInstance
{
    static private final TLS tls = new TLS(ImageCache.class);

    private Hashtable imgtab = new Hashtable();
    private List filelist = new List();
    /**
     * Each new instance names its directory after the current value, then increments it, so
     * instances get 0, 1, 2 and so on.
     */
    static private volatile int cno = 0; // cache # used to get unique dir name

    /**
     * Field initializers run before the constructor body, so dir is already set when mkdir is
     * called.
     */
    public ImageCache() { dir.mkdir(); }
    public final File dir = new File(Conf.TMPDIR, Integer.toString(cno++));

    /**
     * The two reflective exceptions from creating the instance are rethrown unchecked, so callers
     * need not handle them.
     */
    static public synchronized ImageCache cache() {
	try {
	    return (ImageCache)tls.instance();
	} catch (InstantiationException ex) {
	    throw new RuntimeException("should not happen: " + ex.toString());
	} catch (IllegalAccessException ex) {
	    throw new RuntimeException("should not happen: " + ex.toString());
	}
    }

    static public synchronized void release() {
	tls.release();
    }

    public static class ImageDescriptor {
	public String filename = null;
	public String contentType = null;
	public long expiration = 0;
	public long lastModified = 0;
    }

    private synchronized ImageDescriptor lookCache(URL url) {
	return (ImageDescriptor)imgtab.get(url);
    }

    private synchronized void saveCache(URL url, ImageDescriptor id) {
	imgtab.put(url, id);
    }

    private synchronized void markFile(String so) { filelist.append(so); }

    /**
     * Builds the hex form of lm, or of the current time when lm is not positive, then an
     * underscore, then the URL with each character outside [0-9a-zA-Z._-] replaced by '#', its hex
     * code and '$'; e.g. lm=255, "a/b" gives "ff_a#2f$b".
     */
    private String mangleName(URL url, long lm) {
	StringBuffer sb = new StringBuffer();
	sb.append(Long.toHexString(lm > 0 ? lm : System.currentTimeMillis()));
	sb.append("_");
	String s = url.toString();
	for (int i = 0; i < s.length(); i += 1) {
	    char ch = s.charAt(i);
	    if ('0'<=ch&&ch<='9' || 'a'<=ch&&ch<='z' || 'A'<=ch&&ch<='Z' ||
		ch=='.' || ch=='_' || ch=='-') {
		sb.append(ch);
	    } else {
		sb.append('#').append(Long.toHexString(ch)).append('$');
	    }
	}
	return sb.toString();
    }

    public void finalize() throws Throwable {
	super.finalize();
	clear();
	dir.delete();
    }

    public ImageDescriptor process(URL url) throws IOException {
	ImageDescriptor id = lookCache(url);
	if (Conf.SERVER && url.getProtocol().equals("file")) {
	    InputStream im = null;
	    OutputStream om = null;
	    try {
		String name;
		if (id != null) {
		    name = id.filename;
		} else {
		    id = new ImageDescriptor();
		    saveCache(url, id);
		    // The fixed lm of 1 gives the prefix "1_", so a URL always maps to the same name and
		    // later calls overwrite that file.
		    name = new File(dir,mangleName(url,1)).toString();
		    id.filename = name;
		    markFile(name);
		    id.lastModified = 1;
		}
		// If the server returns no stream, nothing is written and the existing descriptor is still
		// returned.
		im = Server.server().getFile(url.getFile());
		if (im != null) {
		    om = new BufferedOutputStream(new FileOutputStream(id.filename));
		    int b;
		    while ((b = im.read()) != -1) om.write(b);
		}
	    } catch (ProtocolException ex) {
		throw new IOException("cannot retrieve '" + url + "', protocol error: " + ex.getMessage());
	    } finally {
		if (im != null) im.close();
		if (om != null) om.close();
	    }
	} else try {
	    URLConnection con = url.openConnection();
	    con.connect();
	    long lm = con.getLastModified();
	    // The cached copy is reused when the server gives no last-modified time or the copy is at
	    // least as new, and it has no expiration or has not yet expired; e.g. cached 100, server
	    // 100, expiration 0 reuses it.
	    if (id != null &&
		(lm == 0 || id.lastModified >= lm) &&
		(id.expiration == 0 || id.expiration >= System.currentTimeMillis())) {
		// the cached copy is fresh enough
		return id;
	    } else {
		// the cached copy is not present or is too old
		if (con instanceof HttpURLConnection) {
		    HttpURLConnection hcon = (HttpURLConnection)con;
		    int stat = hcon.getResponseCode();
		    // Any status other than 200 goes to the catch below, which falls back to a cached copy
		    // if one exists.
		    if (stat != 200) {
			throw new IOException("HTTP response status is " + stat);
		    }
		}
		long expires = con.getExpiration();
		String contentType = con.getContentType();
		InputStream is = con.getInputStream();
		File file = new File(dir, mangleName(url,lm));
		try {
		FileOutputStream fos = new FileOutputStream(file);
		try {
		    byte[] buffer = new byte[2048];
		    int count;
		    while ((count = is.read(buffer)) != -1) {
			fos.write(buffer, 0, count);
		    }
		    fos.close();
		} catch (IOException ex) {
		    // A failed copy deletes the partial file before rethrowing; the outer finally still
		    // closes the input stream.
		    fos.close();
		    file.delete();
		    throw ex;
		}
		} finally {
		    is.close();
		}
		if (id == null) id = new ImageDescriptor();
		id.filename = file.toString();
		id.expiration = expires;
		id.contentType = contentType;
		id.lastModified = lm;
		markFile(file.toString());
		saveCache(url, id);
		return id;
	    }
	} catch (IOException ex) {
	    if (id != null) {
		EventLogger.logger().warning(
		    "Cannot reconnect to \"" + url.toString() +
		    "\": " + ex.toString() + ". A previously cached copy will be used.");
		return id;
	    } else {
		throw ex;
	    }
	}
	return id;
    }

    public synchronized void clear() {
	for (Enumeration _enum = filelist.elements(); _enum.hasMoreElements(); ) {
	    File f = new File((String)_enum.nextElement());
	    f.delete();
	}
	filelist.clear();
	imgtab.clear();
    }
}
