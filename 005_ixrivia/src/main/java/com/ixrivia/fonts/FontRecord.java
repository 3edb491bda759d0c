/*
 * Holds one configured font family and loads its metric on demand. The constructor reads the
 * configuration table and picks TrueType for ttf, otf or ttc files, Type 1 for afm, and AFP
 * otherwise, where a charset file, a code page file and a positive size are required. It then
 * reads the embedding, subsetting, slant, small-caps and ligature options. getMetric loads the
 * metric once per record, may turn off embedding or subsetting that the metric forbids, and may
 * change datatype for CFF data. Messages go through the error handler and are dropped when it is
 * null.
 */
package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.UnicodeData;
import com.ixrivia.util.UnicodeTable;

import java.io.IOException;
import java.io.InputStream;

/**
 * A record storing a single configuration font entry.
 * In addition it holds(and possibly loads) the font metric data,
 * which is an immutable singleton for this record.
 * This relies on the fact that the configuration settings
 * are static and will not change from the time of record creation.
 */

public class FontRecord implements Cloneable {

  /** this name is also equal to the XSL font-family name */
  public final String familyName;
  /**
   * Loaded lazily by getMetric and kept for later calls; it stays null after a failed load, so the
   * next call tries again.
   */
  private Metric metric = null;

  /* config options */
  public boolean embed = false;
  /**
   * The defaults below are overridden only by matching configuration entries.
   */
  public boolean subset = true;
  public boolean makeSmallCaps = false;
  public double smallCapSizeRatio = 0.8;
  public double extraSlantAngle = 0.0;

  /* embedded font type */
  public static final int NONE = 0;
  public static final int TYPE1 = 1;
  public static final int TRUETYPE = 2;
  public static final int OPENTYPE_CFF = 3;
  public static final int OPENTYPE_CFF_CID = 4;
  public static final int AFP = 5;

  /**
   * getMetric may change this after construction to OPENTYPE_CFF or OPENTYPE_CFF_CID.
   */
  public int datatype = NONE; // one of the above the data type constants

  /* file information for this font */
  public URLSpec metricfile = null;
  public URLSpec glyphlistfile = null;
  public URLSpec fontfile = null;

  /**
   * Built only when a non-blank ligatures entry exists. It is keyed by the first character of each
   * expansion and holds candidates, longest expansion first.
   */
  public UnicodeTable ligatures = null;

  /* see metric access */
  public int subfont = 1;

  /**
   * May be null; warning, error and exception then do nothing, although the constructor also
   * checks it directly.
   */
  private final ErrorHandler errHandler;
  private final URLCache cache;

  /* AFP data members */
  public URLSpec codepagefile = null;
  public String codepagename;
  public String charsetname;
  public String encoding;
  /**
   * Set only for AFP fonts, where the constructor rejects a missing, non-numeric, zero or negative
   * value.
   */
  public int size;

  /** constructor, uses family attributes of this font record */
  FontRecord(String familyName, Hashtable fontConfig,
    URLCache cache, ErrorHandler log)
    throws FontConfigurationException {

    this.familyName = familyName;
    this.cache = cache;
    this.errHandler = log;
    //build record here, scanning attributes etc.
    metricfile = (URLSpec)fontConfig.get("ttf");

    // The lookup order is ttf, then otf, then ttc; any of them makes the type TRUETYPE, with one
    // file serving as both metric and outline.
    if (metricfile == null) {
      metricfile = (URLSpec)fontConfig.get("otf");
    }

    if (metricfile == null) {
      metricfile = (URLSpec)fontConfig.get("ttc");
    }

    if (metricfile != null) {
      datatype = TRUETYPE;
      fontfile = metricfile;
      String subfont_string = (String)fontConfig.get("subfont");
      if (subfont_string!=null) {
        try {
          // Only a non-numeric value is rejected here; the number is passed to TTMetric when the
          // metric loads.
          subfont = Integer.parseInt(subfont_string);
        } catch (NumberFormatException nfe) {
          throw new FontConfigurationException("Invalid subfont attribute '" + subfont_string +
                      "'; should be a positive integer");
        }
      }
    } else {
      metricfile = (URLSpec)fontConfig.get("afm");

	  if (metricfile!=null) {
		datatype = TYPE1;
		glyphlistfile = (URLSpec)fontConfig.get("glyph-list");
		fontfile = (URLSpec)fontConfig.get("pfa");
		// pfa takes precedence over pfb; with neither, fontfile stays null and embedding defaults
		// to off.
		if (fontfile == null)
		  fontfile = (URLSpec)fontConfig.get("pfb");
	  } else {
	    metricfile = (URLSpec)fontConfig.get("charset-file");
	    if (metricfile == null)
		  throw new FontConfigurationException("No metric information present for font "+metricfile);
    	datatype = AFP;
		charsetname = (String)(fontConfig.get("charset-name"));
		codepagefile = (URLSpec)fontConfig.get("codepage-file");
		codepagename = (String)(fontConfig.get("codepage-name"));
		encoding = (String)(fontConfig.get("encoding"));
		try {
	   		// A missing size also lands in the catch, because Integer.parseInt(null) throws
	   		// NumberFormatException.
	   		size = Integer.parseInt((String)(fontConfig.get("size")));
	   	} catch (NumberFormatException e) {
        	throw new FontConfigurationException("Invalid or missed size information for font "+metricfile);
    	}
		if (codepagefile == null)
		  throw new FontConfigurationException("No code page information present for font "+metricfile);
		if (size <= 0)
		  throw new FontConfigurationException("Invalid or missed size information for font "+metricfile);
      }
    }
    // auto or a missing value means embed only when an outline file was found.
    embed = getBooleanProperty(
              (String)fontConfig.get("embed"), fontfile!=null);
    subset = getBooleanProperty(
              (String)fontConfig.get("subset"), true);

    // An explicit embed setting without an outline file is turned off and reported.
    if (embed && fontfile==null) {
      embed = false;
      error("No outline file for font metric '" +
                  metricfile + "'; font cannot be embedded");
    }

    String sa = (String)fontConfig.get("slant-angle");
    if (sa!=null) {
      try {
        // An unparsable angle is reported and the angle stays 0.0.
        extraSlantAngle = new Double(sa).doubleValue();
      } catch (NumberFormatException nfe) {
        if (errHandler!=null) errHandler.error(
                  "Bad value for slant angle: '" + sa +
                  "'; property ignored");
      }
    }

    String ssr = (String)fontConfig.get("smallcaps-size");
    if (ssr!=null) {
      // Small caps are on as soon as the entry exists, even if the ratio fails to parse and stays
      // 0.8.
      makeSmallCaps = true;
      try {
        smallCapSizeRatio = new Double(ssr).doubleValue();
      } catch (NumberFormatException nfe) {
        if (errHandler!=null) errHandler.error(
                  "Bad value for smallcap size ratio: '" + ssr +
                  "'; using default value of " + smallCapSizeRatio);
      }
    }

    String lgstr = (String)fontConfig.get("ligatures");
    if (lgstr!=null && lgstr.trim().length()>0) {
      int ntables=0;
      Array map = new Array();
      for (int i=0; i<lgstr.length(); i++) {
        char basec = lgstr.charAt(i);
        char[] ligv = (char[])UnicodeData.LIGATURES.get(basec);
        // Only characters whose expansion has at least two characters are kept, grouped in map by
        // expansion length.
        if (ligv!=null && ligv.length>1) {
          StringBuffer sb = (StringBuffer)map.get(ligv.length);
          if (sb==null)
            map.put(ligv.length, sb = new StringBuffer());
          sb.append(basec);
        }
      }
      /* sort them in descending order of length of equivalent string */
      StringBuffer filtered = new StringBuffer();
      // The pre-decrement starts at map.length() - 1 and stops before index 0. For example, a
      // character with a three-character expansion is placed before one with two.
      for (int i=map.length(); --i>0;) {
        StringBuffer text = (StringBuffer)map.get(i);
        if (text!=null) filtered.append(text);
      }
      /* build a two-level map characters to substitutions */
      this.ligatures = new UnicodeTable();
      for (int i=0; i<filtered.length(); i++) {
        char character = filtered.charAt(i);
        char[] list = (char[])UnicodeData.LIGATURES.get(character);
        // Each entry holds the ligature character itself at position 0, followed by the rest of
        // its expansion. An expansion f, f, i for character L becomes L, f, i, stored under key f.
        char[] linv = new char[list.length];
        linv[0] = character;
        for (int j=1; j<list.length; j++) linv[j] = list[j];
        Array aim = (Array)ligatures.get(list[0]);
        if (aim==null) aim = new Array();
        // Entries are appended in the filtered order, so for a shared first character the longer
        // expansion is tried first.
        aim.put(aim.length(), linv);
        ligatures.put(list[0], aim);
      }
    }
  }

  /**
   * Object.clone is shallow, so the copy shares the cached metric, the URLs and the ligature
   * table, while it gets its own copies of the primitive flags.
   */
  FontRecord cloneRecord() {
    FontRecord rec = null;
    try {
      rec = (FontRecord) super.clone();
    } catch ( java.lang.CloneNotSupportedException clone_ex ) {
    }
    return rec;
  }

  /**
   * Synchronized, so concurrent callers trigger at most one load. Once a metric is cached it is
   * returned at once, and the embedding checks and datatype change below are skipped.
   */
  public synchronized Metric getMetric() {
    if (metric!=null) return metric;
    try {
      metric = null;
      switch (datatype) {
      case TRUETYPE: {
        // TrueType data is read through a seekable stream; Type 1 and AFP data are read
        // sequentially.
        SeekableInput metrin = cache.openSeekableStream(metricfile, errHandler);
        if (metrin!=null) {
          try {
            metric = new TTMetric(metrin, subfont);
          } finally { metrin.close(); }
        }
        break;
      }
      case TYPE1: {
        InputStream metrin = cache.openStream(metricfile, errHandler);
        if (metrin!=null) {
          try {
            if (glyphlistfile==null) {
              metric = new AFMMetric(metrin);
            } else {
              InputStream gin = cache.openStream(glyphlistfile, errHandler);
              // If the glyph list cannot be opened, metric stays null and the check after the
              // switch throws.
              if (gin!=null) {
                try {
                  GlyphList gl = new GlyphList(gin);
                  metric = new AFMMetric(metrin, gl);
                } finally { gin.close(); }
              }
            }
          } finally { metrin.close(); }
        }
        break;
      }
      case AFP: {
        InputStream metrin = cache.openStream(metricfile, errHandler);
        if (metrin!=null) {
          InputStream codepagein = null;
		  try {
			codepagein = cache.openStream(codepagefile, errHandler);
		  } catch (IOException err) {
			exception("Cannot read code page from "+codepagefile, err);
		  }
		  // With no code page stream the metric stream is closed first, so the exception does not
		  // leave it open.
		  if (codepagein==null) {
		    metrin.close();
		    throw new BadFontDataException("Cannot read code page from '"+codepagefile+"'");
		  }
		  try {
		  	if (charsetname == null) {
		  		// When no names are configured, they come from the file names, for example
		  		// /fonts/name.ext gives name.
		  		charsetname = getNameFromPath(this.metricfile.url.getFile());
		  	}
		  	if (codepagename == null) {
			  	codepagename = getNameFromPath(this.codepagefile.url.getFile());
		  	}
            metric = new AFPMetric(metrin, codepagein, encoding, charsetname, codepagename);
          } finally { metrin.close();
					   codepagein.close();
		  }
        }
        break;
      }
      default:
        throw new RuntimeException("Invalid font type: "+datatype);
      } // switch (datatype)
    } catch (FontFileFormatError ffe) {
      error("Unsupported file format or broken file found " +
                  "reading font metric from " + metricfile + ": " +
                  ffe.getMessage());
    } catch (IOException ex) {
      exception("Cannot read font metric from " + metricfile, ex);
    }
    if (metric==null)
      throw new BadFontDataException("Could not obtain font metric for font family '" +
                  familyName + "'");

    // Embedding and subsetting permissions are checked only when the metric is first loaded, and
    // either option can be switched off here.
    if (embed) {
      if (!metric.embeddable()) {
        error("Font '" + metric.fontName + "' cannot be embedded" +
                    " because of license restrictions");
        embed = false;
      } else if (subset && !metric.subsettable()) {
        error("Font '" + metric.fontName + "' cannot be subsetted" +
                    " because of license restrictions");
        subset = false;
      }
    }
    if (metric.isCFF) {
      if (metric.isCIDFont) datatype = OPENTYPE_CFF_CID;
      else datatype = OPENTYPE_CFF;
    }
    return metric;
  }

  // file name without directory and extension
  private String getNameFromPath(String path) {
    // When the path ends in a slash, the start is pulled back to the last character, so /x/ gives
    // /.
    int startPos = path.lastIndexOf("/")+1;
    if (startPos > path.length()-1) startPos = path.length()-1;
	int endPos = path.indexOf(".", startPos);
    // The name runs up to the first dot after the start: a/b.c.d gives b, and a name with no dot
    // is returned whole.
    return endPos > 0 ? path.substring(startPos, endPos) : path.substring(startPos);
  }

  /**
   * Checks three code points in a fixed order and returns 0, 1 or 2 for the first one the metric
   * maps, or 3 when it maps none.
   */
  public int getThaiShaping() {
    if (metric == null) {
      metric = getMetric();
    }
  	int result;
  	if (metric.ucm('\u0E64')!=null) {
  		result = 0;
  	} else if (metric.ucm('\uF701')!=null) {
  		result = 1;
  	} else if (metric.ucm('\uF885')!=null) {
  		result = 2;
  	} else {
  		result = 3;
  	}
  	return result;
  }

  public InputStream openFontStream() throws java.io.IOException {
    // Returns null when no outline file is configured, without touching the cache.
    return fontfile==null? null : cache.openStream(fontfile, errHandler);
  }

  public SeekableInput openSeekableFontStream() throws java.io.IOException {
    return fontfile==null? null : cache.openSeekableStream(fontfile, errHandler);
  }

  private boolean getBooleanProperty(String prop, boolean def) {
    // Matching ignores case. Any other value is reported and the default is used.
    if (prop==null || "auto".equalsIgnoreCase(prop)) return def;
    else if ("true".equalsIgnoreCase(prop) ||
                  "yes".equalsIgnoreCase(prop)) return true;
    else if ("false".equalsIgnoreCase(prop) ||
                  "no".equalsIgnoreCase(prop)) return false;
    error("Invalid value '" + prop + "' for a boolean property ignored");
    return def;
  }

  public void warning(String text) {
    if (errHandler == null) return;
    // Holding the handler's lock serializes messages from records that share one handler.
    synchronized (errHandler) { errHandler.warning(text); }
  }

  public void error(String text) {
    if (errHandler == null) return;
    synchronized (errHandler) { errHandler.error(text); }
  }

  public void exception(String text, Exception ex) {
    if (errHandler == null) return;
    synchronized (errHandler) { errHandler.exception(text, ex); }
  }
}
