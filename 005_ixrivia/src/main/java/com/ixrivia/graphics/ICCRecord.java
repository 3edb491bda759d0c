package com.ixrivia.graphics;

import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encapsulates a reference to ICC profile file, provides methods for on-demand
 * parsing and copying of its data.
 */
public class ICCRecord {
  private URLSpec iccfile = null;
  private ICCProfile profile = null;
  private final URLCache cache;
  private final ErrorHandler errHandler;

  
  /**
   * Construct an instance of ICCRecord for given file.
   * 
   * @param iccfile the ICC file url
   * @param cache the cache in which this file resides
   * @param errHandler the handler for reporting read errors
   */
  public ICCRecord(URLSpec iccfile, URLCache cache, ErrorHandler errHandler) {
    this.iccfile = iccfile;
    this.cache = cache;
    this.errHandler = errHandler;
  }

  /**
   * Parse profile data (if not yet parsed before) and return the profile.
   * 
   * @return parsed profile 
   */
  public synchronized ICCProfile getProfile() {
    if (profile != null) return profile;
    ErrorHandler hnd = errHandler;
    try {
      SeekableInput in = cache.openSeekableStream(iccfile, hnd);
      if (in != null) {
        try {
          profile = new ICCProfile(in);
        } finally {
          in.close();
        }
      }
    } catch (ICCProfileFormatException e) {
      if (hnd != null)
        synchronized (hnd) { // serialize access to error handler
          hnd.error("Unsupported file format or broken file found reading ICC profile from " + iccfile +
              ": " + e.getMessage());
        }
    } catch (IOException e) {
      if (hnd != null)
        synchronized (hnd) { // serialize access to error handler
          hnd.exception("Cannot read ICC profile from " + iccfile, e);
        }
    }
    if (profile == null) {
      throw new BadICCProfileDataException("Could not obtain ICC profile for '" + iccfile.toString() + "'");
    }
    return profile;
  }

  public void copyData(OutputStream out) throws IOException {
    InputStream ist = cache.openStream(iccfile, errHandler);

    try {
      byte[] copybuf = new byte[8192];
      int count;
      while ((count = ist.read(copybuf)) != -1)
        out.write(copybuf, 0, count);
    } finally {
      ist.close();
    }
  }
}
