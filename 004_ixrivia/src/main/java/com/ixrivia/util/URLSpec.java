package com.ixrivia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A <code>URLSpec</code> object describes a URL of one of three types:
 * 'data' URLs, 'resource' URLs, and others, handled by <code>java.net.URL</code>.
 * <p>
 * A 'resource' URL has the form <code>'resource:'&lt;resourcename&gt;</code>, where &lt;resourcename&gt;
 * is looked up through the class loader.
 * <p>
 * Relative URLs are resolved against a context URL; a 'data' context contributes its nested base URL, if any.
 * URL attributes are in general accessible through methods of the <code>URLSpec</code> class.
 * 
 */

public class URLSpec {

  // scheme values

  /**
   * An invalid scheme -- well, just never used.
   */
  public static final int INVALID_SCHEME = 0;

  /**
   * The 'data' URL scheme
   */
  public static final int SCHEME_DATA = 1;

  /**
   * The 'resource' URL scheme (e.g. resource:/a/b/c.fo)
   */
  public static final int SCHEME_RESOURCE = 2;

  /**
   * Other URL schemes (e.g. file:/... or http:/...)
   */
  public static final int SCHEME_OTHER = 3;

  /**
   * The type of the URL (one of the above)
   */
  public final int scheme;

  /**
   * If <code>scheme == SCHEME_DATA</code>, holds information about this 'data' URL
   */
  public DataURL data = null;

  /**
   * If <code>scheme == SCHEME_RESOURCE</code>, holds information about this 'resource' URL
   */
  public String resource = null;

  /**
   * If <code>scheme == SCHEME_OTHER</code>, holds information about this URL
   */
  public URL url = null;

  /**
   * Construct an <code>URLSpec</code> from its string representation.
   */
  public URLSpec(String src) throws MalformedURLException {
    this(null, src);
  }

  /**
   * Construct an <code>URLSpec</code> from a base URL and a relative URL string.
   */
  public URLSpec(URLSpec context, String src) throws MalformedURLException {
    // A data context is replaced by its nested base, which may be null.
    if (context != null)
      context = context.getBase();
    int colonpos = src.indexOf(':');
    int slashpos = src.indexOf('/');
    // A string is treated as relative when it has no colon or a slash comes before the colon, e.g.
    // "img/a:b.png". A path such as "C:\doc.fo" has no slash, so "C" is taken as a scheme and the
    // file fallback in getOtherURL applies.
    if (colonpos == -1 || (slashpos != -1 && slashpos < colonpos)) {
      // A null context, including a data URL with no nested base, leaves the reference to be
      // parsed without any base.
      if (context == null || context.scheme == SCHEME_DATA) {
        scheme = SCHEME_OTHER;
        url = getOtherURL(null, src);
      }
      else if (context.scheme == SCHEME_RESOURCE) {
        scheme = SCHEME_RESOURCE;
        resource = appendResource(context.resource, src);
      }
      else {
        scheme = SCHEME_OTHER;
        url = getOtherURL(context.url, src);
      }
    }
    else {
      String schemename = src.substring(0, colonpos);
      if (schemename.equalsIgnoreCase("data")) {
        scheme = SCHEME_DATA;
        data = new DataURL(context, src);
      }
      else if (schemename.equalsIgnoreCase("resource")) {
        scheme = SCHEME_RESOURCE;
        // Everything after "resource:" is kept verbatim, including a leading slash.
        resource = src.substring("resource:".length());
      }
      else {
        scheme = SCHEME_OTHER;
        url = getOtherURL(null, src);
      }
    }
  }

  /**
   * Construct a URL from its string representation and a base URL. If the URL is not valid
   * but names an existing file, construct a file URL for that file.
   */
  private static URL getOtherURL(URL base, String src) throws MalformedURLException {
    // Strings that java.net.URL rejects, such as bare paths, are accepted if they name an existing
    // file. The file check uses src alone and ignores base.
    try {
      return new URL(base, src);
    }
    catch (MalformedURLException e) {
    }
    File file = new File(src);
    if (file.exists())
      return URLUtil.toURL(file);
    else
      throw new MalformedURLException("Invalid URL or non-existent file: " + src);
  }

  /**
   * Append a relative resource path to the base.
   * @param base a fully qualified abs_path/file_name
   * @param src a relative or absolute URL
   */
  private static String appendResource(String base, String src) {
    // e.g. base "/a/b/c.fo" and src "d.png" give "/a/b/d.png". A src starting with "/" replaces
    // the base, and a base with no slash yields src unchanged.
    if (src.startsWith("/"))
      return src;
      int pos = base.lastIndexOf('/');
    if (pos == -1)
      return src;
    else
      return base.substring(0, pos + 1) + src;
  }

  /**
   * Get string representation of <code>this URLSpec</code>
   */
  public String toString() {
    switch (scheme) {
    case SCHEME_DATA:
      return data.toString();
    case SCHEME_RESOURCE:
      return "resource:" + resource;
    case SCHEME_OTHER:
      if (url.getProtocol().equalsIgnoreCase("file")) {
      	String h = url.getHost();
        String f = url.getFile();
        if (f.startsWith("//") && (h == null || h.length() == 0)) {
          String s = url.toExternalForm().substring(5);
          if (!s.startsWith("////"))
            return "file://" + s;
        }
      }
      return url.toExternalForm();
    default:
      throw new RuntimeException("Invalid structure in URLSpec: incorrect value for scheme switch (" + scheme + ")");
    }
  }

  /**
   * Return a stream to access the URL's contents
   */
  public InputStream openStream() throws IOException {
    switch (scheme) {
    case SCHEME_DATA:
      return data.openStream();
    case SCHEME_RESOURCE:
      {
        String location = resource.trim();
        // ClassLoader resource names take no leading slash, so "resource:/a/b.fo" looks up
        // "a/b.fo".
        if (location.startsWith("/"))
          location = location.substring(1);
        // The class is looked up once and kept in urlUtilClass. A null loader means the bootstrap
        // loader, hence the system lookup. Either lookup returns null for a missing resource.
        ClassLoader ldr = (urlUtilClass == null ? (urlUtilClass = loadClass("com.ixrivia.util.URLUtil")) : urlUtilClass).getClassLoader();
        if (ldr != null)
          return ldr.getResourceAsStream(location);
        else
          return ClassLoader.getSystemResourceAsStream(location);
      }
    case SCHEME_OTHER:
      return url.openStream();
    default:
      throw new RuntimeException("Invalid structure in URLSpec: incorrect value for scheme switch (" + scheme + ")");
    }
  }

  /**
   * @return the URL's protocol
   */
  public String getProtocol() {
    switch (scheme) {
    case SCHEME_DATA:
      return "data";
    case SCHEME_RESOURCE:
      return "resource";
    case SCHEME_OTHER:
      return url.getProtocol();
    default:
      throw new RuntimeException("Invalid structure in URLSpec: incorrect value for scheme switch (" + scheme + ")");
    }
  }

  /**
   * @return the MIME content type
   */
  // if the resource is in the local filesystem, return null; otherwise return an actual content type for a URL link
  public String getContentType() throws IOException {
    switch (scheme) {
    case SCHEME_DATA:
      return data.getContentType();
    case SCHEME_RESOURCE:
      return null;
    case SCHEME_OTHER:
      // File URLs give null; other URLs open a fresh connection on every call.
      if ("file".equalsIgnoreCase(url.getProtocol()))
        return null;
      else
        return url.openConnection().getContentType();
    default:
      throw new RuntimeException("Invalid structure in URLSpec: incorrect value for scheme switch (" + scheme + ")");
    }
  }

  /**
   * Extract the base URL of a URL, if any. This means: a recursive 'data' URL becomes its nested base URL, and all other URLs stay unchanged.
   */
  public URLSpec getBase() {
    if (scheme != SCHEME_DATA)
      return this;
    // Nested data URLs are unwrapped recursively, so the result is never a data URL. It is null
    // when no base is given.
    return data.baseURL == null ? null : data.baseURL.getBase();
  }

  /**
   * Load a class by name, turning a missing class into a NoClassDefFoundError.
   */
  static Class loadClass(String name) {
    // ClassNotFoundException becomes an unchecked error, so callers need no handler.
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class urlUtilClass;
}
