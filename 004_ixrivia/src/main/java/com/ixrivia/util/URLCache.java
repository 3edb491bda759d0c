package com.ixrivia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * A cache for URL contents. An object of this class is intended to allow
 * caching contents and auxiliary information (a small descriptor) of remote
 * URLs received through an URLSpec. By "remote URLs" I imply URLs whose
 * protocol is not "file".
 */

public class URLCache {

  /**
   * A table of descriptors of loaded URLs, indexed by the URL's string value
   */
  private final Hashtable urltab = new Hashtable();

  /**
   * A list of temporary files created by {@link #getItemDescriptor}
   */
  private final List filelist = new List();

  /**
   * The temporary directory
   */
  public final File dir;

  /**
   * Counter for temporary file names; it only advances through nextfileno, so concurrent callers
   * never get the same number.
   */
  private int fileno = 0;

  private synchronized int nextfileno() {
    return fileno++;
  }

  public URLCache() {
    this(new DefaultErrorHandler());
  }

  public URLCache(ErrorHandler eh) {
    this(null, eh);
  }

  /**
   * An unusable directory is reported through eh, or skipped silently if eh is null. It leaves dir
   * null, so every item is then kept in memory instead.
   */
  public URLCache(File tmpdir, ErrorHandler eh) {
    if (tmpdir != null)
      if (!tmpdir.exists()) {
        if (eh != null)
          eh.error("Directory " + tmpdir + " does not exist; disk caching disabled.");
        tmpdir = null;
      }
      else if (!tmpdir.isDirectory()) {
        if (eh != null)
          eh.error("File " + tmpdir + " is not a directory; disk caching disabled.");
        tmpdir = null;
      }
      else if (!tmpdir.canWrite()) {
        if (eh != null)
          eh.error("Directory " + tmpdir + " is not writable; disk caching disabled.");
        tmpdir = null;
      }
    dir = tmpdir;
  }

  /**
   * Look for a description of the cached url item; if none found, return null.
   * @param url the URL of the requested item
   * @return an {@link ItemDescriptor} object
   */
  protected ItemDescriptor lookCache(URLSpec url) {
    synchronized (urltab) {
      // Entries are keyed by the string form, so two URLSpec objects with equal toString share one
      // entry.
      return (ItemDescriptor)urltab.get(url.toString());
    }
  }

  /**
   * Cache a description of an item
   */
  protected void saveCache(URLSpec url, ItemDescriptor desc) {
    synchronized (urltab) {
      urltab.put(url.toString(), desc);
    }
  }

  /**
   * Mark a temporary file for "garbage collection"
   */
  protected void markFile(File f) {
    if (f == null)
      return;
    synchronized (filelist) {
      filelist.append(f);
    }
  }

  /**
   * This class describes contents of a URL as received last time.
   * A description may store a <code>byte[]</code> array or the name
   * of a local file containing the URL's contents.
   */
  public static class ItemDescriptor {
    public File file = null;
    public byte[] contents = null;
    public String contentType = null;
    public long expiration = 0;
    public long lastModified = 0;

    public ItemDescriptor() {
    }

    public ItemDescriptor(File f, String t) {
      file = f;
      contentType = t;
    }

    public ItemDescriptor(byte[] b, String t) {
      contents = b;
      contentType = t;
    }
  }

  /**
   * Retrieve contents of the URL either from the cache or by opening a connection.
   */
  public ItemDescriptor getItemDescriptor(URLSpec src, ErrorHandler eh) throws IOException {
    // Local files are read in place. They are never cached or copied, and their content type is
    // null.
    if ("file".equalsIgnoreCase(src.getProtocol())) {
      return new ItemDescriptor(URLUtil.toFile(src), null);
    }
    ItemDescriptor desc = lookCache(src);
    try {
      long lastmod = 0;
      long exp = 0;
      String type = null;
      InputStream in = null;
      URLConnection conn = null;
      // Data and resource URLs are fetched once and then served from the cache without any
      // freshness check.
      if (src.scheme != URLSpec.SCHEME_OTHER) {
        if (desc != null)
          return desc;
          in = src.openStream();
        type = src.getContentType();
      }
      else { // scheme == URLSpec.SCHEME_OTHER
        conn = src.url.openConnection();
        if (desc != null) {
          // A cached copy is reused without contacting the server until its expiration time
          // passes. An expiration of 0 means none was given, so such copies are always
          // revalidated.
          if (desc.expiration >= System.currentTimeMillis())
            return desc;
          conn.setIfModifiedSince(desc.lastModified);
        }
        conn.connect();
        if (conn instanceof HttpURLConnection) {
          int status = ((HttpURLConnection)conn).getResponseCode();
          // 304 reports that the cached copy is still current. Any other non-200 status becomes an
          // IOException, which falls back to the cached copy below if one exists.
          if (status == HttpURLConnection.HTTP_NOT_MODIFIED)
            return desc;
          else if (status != HttpURLConnection.HTTP_OK) {
            ((HttpURLConnection)conn).disconnect();
            throw new IOException("HTTP response status is " + status);
          }
        }
        lastmod = conn.getLastModified();
        // A Last-Modified of 0 means unknown, so the body is downloaded again. Otherwise a cached
        // copy at least as new as the server's is kept.
        if (desc != null && lastmod != 0 && desc.lastModified >= lastmod) {
          if (conn instanceof HttpURLConnection)
            ((HttpURLConnection)conn).disconnect();
          return desc;
        }
        exp = conn.getExpiration();
        type = conn.getContentType();
        in = conn.getInputStream();
      }
      // store the contents in a temporary file, or in memory if disk caching is disabled
      File f = getTempFile();
      OutputStream out = null;
      if (f != null) {
        out = new FileOutputStream(f);
      }
      else {
        out = new ByteArrayOutputStream();
      }
      try {
        try {
          byte buffer[] = new byte[2048];
          int count = 0;
          while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
          }
          // A stale descriptor is updated in place, so callers holding it see the new contents.
          // Its previous temporary file stays marked and is deleted only by cleanup.
          if (desc == null)
            desc = new ItemDescriptor();
          if (f != null) {
            desc.file = f;
            desc.contents = null;
          }
          else {
            desc.file = null;
            desc.contents = ((ByteArrayOutputStream)out).toByteArray();
          }
          desc.expiration = exp;
          desc.contentType = type;
          desc.lastModified = lastmod;
          // Does nothing when f is null, that is, for in-memory contents.
          markFile(f);
          saveCache(src, desc);
          return desc;
        }
        finally {
          in.close();
          out.close();
        }
      }
      catch (IOException ioe) {
        // A partly written temporary file is removed before the error is passed on.
        if (f != null)
          f.delete();
        throw ioe;
      }
    }
    catch(IOException ioe) {
      // Any failure to refresh falls back to an earlier copy, with a warning through eh.
      if (desc != null) {
        eh.warning("Cannot reconnect to \"" + src + "\": " + ioe.toString() + ". A previously cached copy will be used.");
        return desc;
      }
      else
        throw ioe;
    }
  }

  /**
   * Clear the cache and delete all files marked for garbage
   */
  public void cleanup() {
    synchronized (urltab) {
      urltab.clear();
    }
    synchronized (filelist) {
      for (Enumeration e = filelist.elements(); e.hasMoreElements();) {
        File f = (File)e.nextElement();
        f.delete();
      }
      filelist.clear();
    }
  }

  /**
   * Deletes the temporary files when the cache itself is collected.
   */
  public void finalize() throws Throwable {
    super.finalize();
    cleanup();
  }

  /**
   * Return a not yet existing file in the temporary directory, or null if disk caching is disabled.
   */
  protected File getTempFile(String sfx) {
    if (dir == null)
      return null;
    File f = null;
    do {
      // Names are the counter plus the suffix, e.g. "7.tmp". Numbers whose file already exists are
      // skipped.
      f = new File(dir, "" + nextfileno() + sfx);
    }
    while (f.exists())
      ;
    return f;
  }

  protected File getTempFile() {
    return getTempFile(".tmp");
  }

  /**
   * Get the MIME content type of the URL
   */
  public String getContentType(URLSpec url, ErrorHandler eh) throws IOException {
    // Only URLs handled by java.net.URL go through the cache here; file URLs give a null type.
    if (url.scheme != URLSpec.SCHEME_OTHER) {
      return url.getContentType();
    }
    else {
      return getItemDescriptor(url, eh).contentType;
    }
  }

  /**
   * Open and return the URL's contents.
   */
  public InputStream openStream(URLSpec url, ErrorHandler eh) throws IOException {
    if (url.scheme != URLSpec.SCHEME_OTHER) {
      return url.openStream();
    }
    else {
      ItemDescriptor desc = getItemDescriptor(url, eh);
      // Returns null if the descriptor holds neither a file nor contents.
      if (desc.file != null)
        return new FileInputStream(desc.file);
      else if (desc.contents != null)
        return new ByteArrayInputStream(desc.contents);
      else
        return null;
    }
  }

  /**
   * open and return the URL's contents.
   */
  public SeekableInput openSeekableStream(URLSpec url, ErrorHandler eh) throws IOException {
    // Unlike openStream, every scheme goes through the cache here, so data and resource URLs are
    // also held in memory or in a temporary file.
    ItemDescriptor desc = getItemDescriptor(url, eh);
    if (desc.file != null)
      return new SeekableFileInputStream(desc.file);
    else if (desc.contents != null)
      return new SeekableByteArrayInputStream(desc.contents);
    else
      return null;
  }
}
