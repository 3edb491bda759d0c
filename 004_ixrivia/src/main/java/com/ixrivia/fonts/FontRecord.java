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
Public class <B>FontRecord</B> stores information for a particular font */
public class FontRecord implements Cloneable {
    public final String familyName; /** Font Family Name, e.g. "Times" */
    private Metric metric = null; /** Font Metric information */
    public boolean embed = false; /** Is the font embeddable? */
    public boolean subset = true; /** Is the font subsettable? */
    public boolean makeSmallCaps = false; /** emulate SMALLCAPS formatting ? */
    public double smallCapSizeRatio = 0.8; /** SMALLCAPS is x% from the actual font size */
    public double extraSlantAngle = 0; /** Extra Slant Angle (in degrees) */
    public static final int NONE = 0; /** No font at all! */
    public static final int TYPE1 = 1; /** Type 1 font file */
    public static final int TRUETYPE = 2; /** TrueType font file */
    public static final int OPENTYPE_CFF = 3; /** OpenType CFF name-keyed file */
    public static final int OPENTYPE_CFF_CID = 4; /** OpenType CFF CID-keyed file */
    public static final int AFP = 5; /** Advanced Function Presentation font */
    public int datatype = NONE; /* Metric data type */
    public URLSpec metricfile = null; /** Metric File name */
    public URLSpec glyphlistfile = null; /** Glyph List File name */
    public URLSpec fontfile = null; /** Outline font data file name */
    public UnicodeTable ligatures = null; /** Supported ligatures */
    public String initialencoding = null; /** Script controlling positioning of font characters */
    public int subfont = 1; /** Index in a TrueType Collection */
    private final ErrorHandler errHandler; // where to send errors
    private final URLCache cache; // where to fetch from
    public URLSpec codepagefile = null; /** Code Page File name */
    public String codepagename;  /** Code Page name */
    public String charsetname;  /** Character Set name */
    public String encoding;  /** Encoding */
    public int size;  /** Point size */

    /**
     * Object.clone makes a shallow copy, so the copy shares the metric, ligature table, URLSpecs,
     * cache and error handler with this record. The catch cannot be reached because the class
     * implements Cloneable.
     */
    FontRecord cloneRecord () {
    try {
        return (FontRecord) this.clone();
    } catch (CloneNotSupportedException cnse) {
        // should not occur
        return null;
    }
    }

/**
Package-private constructor; builds a font record from configuration attributes
@param family Font Family Name
@param attrs Font configuration attributes
@param uch Cache to fetch font files from
@param eh Error handler
@see Metric */
    FontRecord (String family, Hashtable attrs, URLCache uch, ErrorHandler eh) throws FontConfigurationException {
    familyName = family;
    cache = uch;
    errHandler = eh;

    // The first attribute found wins, in the order ttf, otf, ttc. All three start as TRUETYPE, and
    // getMetric may later change this to a CFF type.
    metricfile = (URLSpec)attrs.get("ttf");
    if (metricfile == null) {
        metricfile = (URLSpec)attrs.get("otf");
    }
    if (metricfile == null) {
        metricfile = (URLSpec)attrs.get("ttc");
    }
    if (metricfile != null) {
        datatype = TRUETYPE;
        fontfile = metricfile;
        String subfontProperty = (String) attrs.get("subfont");
        if (subfontProperty != null) {
        try {
            // The default of 1 stays when the attribute is absent. Only the number syntax is
            // checked here.
            subfont = Integer.parseInt(subfontProperty);
        } catch (NumberFormatException nfe) {
            throw new FontConfigurationException ("Invalid subfont attribute '" + subfontProperty + "'; should be a positive integer");
        }
        }
    } else {
        // Type 1 is used only when no TrueType-style file is given. A pfa file takes precedence
        // over a pfb file.
        metricfile = (URLSpec) attrs.get("afm");
        if (metricfile != null) {
        datatype = TYPE1;
        glyphlistfile = (URLSpec) attrs.get("glyph-list");

        fontfile = (URLSpec) attrs.get("pfa");
        if (fontfile == null) fontfile = (URLSpec) attrs.get("pfb");

        initialencoding = (String) attrs.get("initial-encoding");
        } else {
        // AFP is the last resort, and its charset file is required.
        metricfile = (URLSpec) attrs.get("charset-file");
        if (metricfile == null) {
            throw new FontConfigurationException ("No metric information present for font " + familyName);
        }
        datatype = AFP;
        charsetname = (String) attrs.get("charset-name");
        codepagefile = (URLSpec) attrs.get("codepage-file");
        codepagename = (String) attrs.get("codepage-name");
        encoding = (String) attrs.get("encoding");
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing size gets the same
            // message as a malformed one.
            size = Integer.parseInt((String) attrs.get("size"));
        } catch (NumberFormatException ex) {
             // int retrieving failed
            throw new FontConfigurationException ("Invalid or missed size information for font " + metricfile);
        }
        if (codepagefile == null) {
            throw new FontConfigurationException ("No code page information present for font " + metricfile);
        }
        if (size <= 0) {
            throw new FontConfigurationException ("Invalid or missed size information for font " + metricfile);
        }
        }
    }

    // Absent or "auto" means embed exactly when an outline file exists. AFP records never set
    // fontfile.
    embed = getBooleanProperty((String)attrs.get("embed"), fontfile != null);

    subset = getBooleanProperty((String)attrs.get("subset"), true);

    // An explicit request to embed without an outline file is reported and turned off.
    if (embed && fontfile == null) {
        embed = false;
        error("No outline file for font metric '" + metricfile + "'; font cannot be embedded");
    }

    String slantAttr = (String) attrs.get("slant-angle");
    if (slantAttr != null) {
        try {
        extraSlantAngle = new Double (slantAttr).doubleValue();
        } catch (NumberFormatException nfe) {
        if (eh != null) {
            eh.error ("Bad value for slant angle: '" + slantAttr + "'; property ignored");
        }
        }
    }


    String smallcapAttr = (String) attrs.get("smallcap-size");
    if (smallcapAttr != null) {
        // Smallcaps is enabled even when the ratio fails to parse; the ratio then stays at 0.8.
        makeSmallCaps = true;
        try {
        smallCapSizeRatio = new Double (smallcapAttr).doubleValue();
        } catch (NumberFormatException nfe) {
        if (eh != null) {
            eh.error ("Bad value for smallcap size ratio: '" + smallcapAttr
                  + "'; using default value of " + smallCapSizeRatio);
        }
        }
    }


    String ligaturesAttr = (String) attrs.get("ligatures");
    // A blank or whitespace-only attribute leaves ligatures null.
    if (ligaturesAttr != null && ligaturesAttr.trim().length() > 0) {
        int i=0;
        Array tmpLigatures = new Array();

        // Characters are grouped by the length of their expansion, with the Array indexed by that
        // length. Characters that have no expansion, or expand to a single character, are skipped.
        for (i=0; i<ligaturesAttr.length(); i++) {
        char liga = ligaturesAttr.charAt(i);
        char[] translation = (char[]) com.ixrivia.util.UnicodeData.LIGATURES.get(liga);
        if (translation == null || translation.length <= 1) {
            continue;
        }
        StringBuffer sb = (StringBuffer) tmpLigatures.get(translation.length);
        if (sb == null) {
            tmpLigatures.put(translation.length, sb=new StringBuffer());
        }
        sb.append(liga);
        }

        StringBuffer finalList = new StringBuffer();

        // Groups are appended from the longest expansion down. A 3-character expansion therefore
        // precedes a 2-character one in every list built below.
        for (i=tmpLigatures.length(); i-- > 0; ) {
        StringBuffer sb = (StringBuffer) tmpLigatures.get(i);
        if (sb != null) {
            finalList.append(sb);
        }
        }

        ligatures = new UnicodeTable();

        for (i=0; i<finalList.length(); i++) {
        char liga = finalList.charAt(i);
        char[] translation = (char[]) com.ixrivia.util.UnicodeData.LIGATURES.get(liga);
        // Slot 0 holds the ligature character and slots 1 onward hold the rest of its expansion.
        // The first character of the expansion is used as the table key.
        char[] ligaentry = new char[translation.length];
        ligaentry[0] = liga;
        for (int j=1; j<translation.length; j++) {
            ligaentry[j] = translation[j];
        }
        Array ligalist = (Array) ligatures.get(translation[0]);
        if (ligalist == null) {
            ligalist = new Array();
        }
        // Appending keeps the longest-first order within each key's list. The put is required for
        // lists created on this pass.
        ligalist.put(ligalist.length(), ligaentry);
        ligatures.put(translation[0], ligalist);
        }

    }

    }

/**
Returns font metric data
@see Metric */
    public synchronized Metric getMetric () {
    // The metric is loaded once and cached. Synchronization keeps concurrent callers from loading
    // it twice.
    if (metric != null) {
        // metric already obtained
        return metric;
    }
    try {
        InputStream is = null;
        switch (datatype) {
        case TYPE1:
        is = cache.openStream(metricfile, errHandler);
        if (is != null) {
            try {
            if (glyphlistfile == null) {
                metric = new AFMMetric(is);
            } else {
                InputStream glis = cache.openStream (glyphlistfile, errHandler);
                if (glis != null) {
                try {
                    metric = new AFMMetric(is, new GlyphList(glis));
                } finally {
                    glis.close();
                }
                } else {
                // An unreadable glyph list leaves metric null, which ends in BadFontDataException
                // below.
                metric = null;
                }
            }
            } finally {
            is.close();
            }
        }
        break;
        case TRUETYPE:
        SeekableInput raf = cache.openSeekableStream(metricfile, errHandler);
        if (raf != null) {
            try {
            metric = new TTMetric(raf, subfont);
            } finally {
            raf.close();
            }
        }
        break;
    case AFP:
        is = cache.openStream(metricfile, errHandler);
        if (is != null) {
            InputStream codePageIs = null;
            try {
                codePageIs = cache.openStream (codepagefile, errHandler);
            } catch (IOException ioe) {
                exception ("Cannot read code page from " + codepagefile, ioe);
            }
            if (codePageIs == null) {
                // A failure to open the code page is reported first, then aborts the load. The
                // charset stream is closed before the load is aborted.
                is.close();
                throw new BadFontDataException ("Cannot read code page from '" + codepagefile + "'");
            }
            try {
                // When no name is configured, it is derived from the file name; for example,
                // "/dir/abc.xyz" gives "abc".
                if (charsetname == null) {
                    charsetname = getNameFromPath(metricfile.url.getFile());
                }
                if (codepagename == null) {
                    codepagename = getNameFromPath(codepagefile.url.getFile());
                }
                metric = new AFPMetric(is, codePageIs, encoding, charsetname, codepagename);
            } finally {
                is.close();
                codePageIs.close();
            }
        }
    break;
        default:
        // The CFF types set below never reach this switch, because the metric is cached once it
        // loads.
        throw new RuntimeException ("Invalid font type: " + datatype);
        }
    } catch (FontFileFormatError fffe) {
        error ("Unsupported file format or broken file found reading font metric from " +
           metricfile + ": "+fffe.getMessage());
    } catch (IOException ioe) {
        exception ("Cannot read font metric from " + metricfile, ioe);
    }
    if (metric == null) {
        throw new BadFontDataException ("Could not obtain font metric for font family '" + familyName + "'"); 
    }
    // License checks run only if embedding was requested. Subsetting is dropped only when
    // embedding itself stays allowed.
    if (embed) {
        if (!metric.embeddable()) {
        error ("Font '" + metric.fontName + "' cannot be embedded because of license restrictions");
        embed = false;
        } else if (subset && !metric.subsettable()) {
        error ("Font '" + metric.fontName + "' cannot be subsetted because of license restrictions");
        subset = false;
        }
    }
    // A TrueType-style record whose outlines turn out to be CFF is retyped here.
    if (metric.isCFF) {
        if (metric.isCIDFont) {
        datatype = OPENTYPE_CFF_CID;
        } else {
        datatype = OPENTYPE_CFF;
        }
    }
    return metric;
    }

    /**
     * This strips the directory and everything from the first dot after it: "/a/b.c.d" gives "b".
     * For a path ending in "/", the result is "/".
     */
    private String getNameFromPath(String path) {
        int beginIndex = path.lastIndexOf("/") + 1;
        if (beginIndex > path.length()-1) {
            beginIndex = path.length()-1;
        }
        int dotIndex = path.indexOf(".", beginIndex);
        return dotIndex > 0? path.substring(beginIndex, dotIndex): path.substring(beginIndex);
    }

/**
Determine the preferred Thai shaper
@see Metric */
    public int getThaiShaping () {
    // This loads the metric if needed, and throws BadFontDataException if it cannot. The result is
    // 0 to 3, taken from the first of these code points the font covers.
    if (metric == null) {
        metric = getMetric();
    }

    // The shaper is chosen by which of these code points the font covers
    return
        metric.ucm('\u0E64') != null ? 0 :
        metric.ucm('\uF701') != null ? 1 :
        metric.ucm('\uF885') != null ? 2 :
        3;
    }

/**
Allocate an InputStream from which the font can be read, or null if there is no outline font file
@see Metric */
    public InputStream openFontStream () throws IOException {
    // Every call opens a new stream, which the caller must close.
    return (fontfile == null)? null : cache.openStream (fontfile, errHandler);
    }

/**
Allocate a SeekableInput from which the font can be read, or null if there is no outline font file
@see Metric */
    public SeekableInput openSeekableFontStream () throws IOException {
    return (fontfile == null)? null : cache.openSeekableStream (fontfile, errHandler);
    }

    /**
     * Matching is case-insensitive: true/yes and false/no are recognized. Absent or "auto" gives
     * the default, and any other value is reported and replaced by the default.
     */
    private boolean getBooleanProperty(String property, boolean defvalue) {
    if (property == null || "auto".equalsIgnoreCase(property)) {
        return defvalue;
    }
    if ("true".equalsIgnoreCase(property) || "yes".equalsIgnoreCase(property)) {
        return true;
    }
    if ("false".equalsIgnoreCase(property) || "no".equalsIgnoreCase(property)) {
        return false;
    }
    error ("Invalid value '" + property + "' for a boolean property ignored");
    return defvalue;
    }

/**
Report a warning */
    public void warning (String message) {
    // Without a handler, messages are dropped. Locking the handler serializes reports from records
    // that share it.
    if (errHandler == null) {
        return;
    }
    synchronized (errHandler) {
        errHandler.warning(message);
    }
    }

/**
Report an error */
    public void error (String message) {
    if (errHandler == null) {
        return;
    }
    synchronized (errHandler) {
        errHandler.error(message);
    }
    }

/**
Report an exception or other error */
    public void exception (String message, Exception except) {
    if (errHandler == null) {
        return;
    }
    synchronized(errHandler) {
        errHandler.exception(message, except);
    }
    }
    }
