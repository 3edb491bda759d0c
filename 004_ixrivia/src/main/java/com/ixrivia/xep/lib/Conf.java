package com.ixrivia.xep.lib;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.crypto.CheckSignedXML;
import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.hyphen.HyphenatorFactory;
import com.ixrivia.hyphen.TeXHyphenatorFactory;
import com.ixrivia.sax.CarbonCopyParser;
import com.ixrivia.sax.ConfigHandler;
import com.ixrivia.sax.ConfigHandlerAdapter;
import com.ixrivia.sax.NullSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.util.URLUtil;
import com.ixrivia.util.User;
import com.ixrivia.xep.cmp.ImageFactory;
import com.ixrivia.xep.pre.Parser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Global configuration settings XEP shares between its components.
 *
 */
public class Conf {

    public static final String NAME = "XEP";

    public static final String TAG = NAME;

    public static final String VERSION_NUMBER = "4.12 build 20080425";

    /**
     * Key passed to CheckSignedXML when verifying the license signature.
     */
    public static final String PUBLICKEY = "8F6F0559B81D00517D296DC703CDC2636A23225C392F80FBB6D29D2AAB3D29B6D58DB38E97A61F2C259C46D77002E5C3F5DC3811E0FFF08FFCFCCE475EB047C3:13";

    public static final String CUSTOM_FIELD_PREFIX = "__custom_field__";

    public static final boolean DEBUG = true;

    public static final boolean TRIAL_MODE = false;

    /**
     * Millipoints per point; parseLengthSpecifier multiplies by it.
     */
    public static final int SCALE = 1000;

    public static final int RNDERR = 50;

    public static final String DEFAULT_SYSTEMID = "file:/example.com/missing/SystemId/";

    /**
     * Prefix for the XEP-specific names of configuration system properties, which can be defined in user.properties. The
     * syntax is: com.ixrivia.xep.PROP=VALUE. For example, to define the location of license.xml on the conventional PC
     * configuration (C:\Docs\H4\license.xml), add the following line to user.properties: com.ixrivia.xep.LICENSE=/Docs/
     * H4/license.xml
     */
    private static final String OPTION_PREFIX = "com.ixrivia.xep.";

    /**
     * Default configuration file name used when no other configuration file is specified.
     */
    private static final String CONFIG = "xep.xml";

    /**
     * Name of the code page for AFP_based renderings
     */
    private String AFPCodePageName = null;

    /**
     * Instance of the class CodePage with parameters of the code page
     */
    private CodePage AFPCodePage = null;

    /**
     * Name of the code page for AFP_based renderings
     */
    private String AFPName = null;

    /**
     * Name of the code page in IBM notation for AFP-based renderings
     */
    private String AFPIbmName = null;

    /**
     * No code page switching for Latin AFP-based renderings. Force CodePageUTF8
     */
    private boolean AFPForceLatin = false;

    /**
     * Number of code pages in AFP-based renderings
     */
    private int AFPCodePageCounter = 0;

    /**
     * ArrayList of the From values defining code-ranges of the code page for AFP-based renderings
     */
    private ArrayList arrayFrom = new ArrayList();

    /**
     * ArrayList of the To values defining code-ranges of the code page for AFP-based renderings
     */
    private ArrayList arrayTo = new ArrayList();

    /**
     * HashMap of AFP characters
     */
    private HashMap unicodeToAfp;

    /**
     * Property lists with valid option names and types as values.
     */
    private static final Properties optionTypes = new Properties();

    /**
     * Property list with default values of global options
     */
    private static final Properties defaultOptions = new Properties();

    /**
     * Auxiliary method to fill optionTypes and defaultValues by coordinated calls to Properties.put()
     */
    private static final void createOption(String name, String type, Object defValue) {
        // Every option must be registered here exactly once, with a type and a default. The type
        // decides how the constructor converts the value, and int, double and length defaults must
        // parse, or reading them throws a RuntimeException.
        optionTypes.put(name, type);
        defaultOptions.put(name, defValue);

    } // createOption

    // Backends and their formal names

    /**
     * Properties to map backend names to backend class names.
     */
    protected static final Properties backendClasses;

    /**
     * Map backend name aliases to their formal names.
     */
    protected static final Properties backendAliases;

    static {
        // Typed "file", so TMPDIR stays a string and "none" can disable the temporary directory.
        createOption("TMPDIR", "file", ".");
        createOption("LICENSE", "URI", "license.xml");
        createOption("VALIDATOR_STYLESHEET", "URI", "resource:com/ixrivia/xep/folint.xsl");
        createOption("XSL11_TO_XSL10RX_STYLESHEET", "URI", "resource:com/ixrivia/xep/xsl11-to-rx.xsl");
        createOption("FOOTNOTE_REORDERING_STYLESHEET", "URI", "resource:com/ixrivia/xep/footnote-reordering.xsl");
        createOption("BROKENIMAGE", "URI", "404.gif");
        createOption("LOGO", "URI", "../Tools/logo-renderx.svg");
        createOption("SPOT_COLOR_TRANSLATION_TABLE", "URI_EXTENDED", "none");
        createOption("VALIDATE", "boolean", "true");
        createOption("DISCARD_IF_NOT_VALID", "boolean", "true");
        createOption("STRICTNESS", "int", "1");
        createOption("SUPPORT_XSL11", "boolean", "true");
        createOption("FOOTNOTE_REORDERING", "boolean", "false");
        createOption("XEP2_COMPATIBLE_MODE", "boolean", "false");
        createOption("ENABLE_BIDI", "boolean", "true");
        createOption("PAGEWIDE_FOOTNOTES", "boolean", "true");
        createOption("DISCARD_AFTER_HEADER", "boolean", "false");
        createOption("ENABLE_ACCESSIBILITY", "boolean", "false");
        createOption("BORDER_COLLAPSE_SEPARATE", "boolean", "false");
        createOption("OMIT_FOOTER_AT_BREAK", "boolean", "false");
        createOption("ROTATE_ZERO_DEGREES", "boolean", "false");
        createOption("OMIT_IDENTICAL_FOOTNOTES", "boolean", "true");
        createOption("MIN_PAGE_HEIGHT", "length", "3pt");
        createOption("MIN_PAGE_WIDTH", "length", "3pt");
        createOption("PAGE_HEIGHT", "length", "11in");
        createOption("PAGE_WIDTH", "length", "8in");
        createOption("MAX_PAGE_HEIGHT", "length", "200in");
        createOption("MAX_PAGE_WIDTH", "length", "200in");
        createOption("LTF", "int", "20");
        createOption("CJF", "int", "100");
        createOption("PAGE_ID_WIDTH", "int", "1200");
        createOption("KERN", "boolean", "true");
        createOption("SHIFT_TARGET_X", "double", "0.9");
        createOption("SHIFT_TARGET_Y", "double", "0.9");
        createOption("IGNORE_SPANNED_COLUMN_WIDTH", "boolean", "false");
        createOption("MERGE_WHITE_SPACE", "boolean", "true");

        backendClasses = new Properties();
        backendClasses.put("PDF", "com.ixrivia.xep.gen.backends.H4PDF");
        backendClasses.put("PostScript", "com.ixrivia.xep.gen.backends.H4PS");
        backendClasses.put("AFP", "com.ixrivia.xep.gen.backends.H4AFP");
        backendClasses.put("XEP", "com.ixrivia.xep.gen.backends.H4XEP");

        backendAliases = new Properties();
        backendAliases.put("pdf", "PDF");
        backendAliases.put("postscript", "PostScript");
        backendAliases.put("ps", "PostScript");
        backendAliases.put("afp", "AFP");
        backendAliases.put("xep", "XEP");
        backendAliases.put("at", "XEP");
        backendAliases.put("xml", "XEP");
    }

    /**
     * Internal method to return the class name of a backend based on its name or alias.
     * 
     * @param backend
     *            String with the name of the backend to query. The case of the lookup is ignored
     * @return String with the backend class name or <code>null</code> if no backend can be found
     */
    public static final String getBackendClassName(String backend) {
        if (backend == null) {
            return null;
        }
        // The lookup always goes through the aliases. Formal names match only because each one
        // also has a lowercase alias, so a new backend needs entries in both maps. For example, "
        // PS " becomes "ps", then "PostScript", then the H4PS class.
        String canonicalName = backendAliases.getProperty(backend.trim().toLowerCase());
        if (canonicalName == null) {
            return null;
        }
        return backendClasses.getProperty(canonicalName);
    }

    /**
     * An annotation to be printed on various labels in some color
     */
    public final String ANNOTATION;

    /**
     * True iff the stamp rectangle with information about the configuration should be displayed
     */
    public final boolean PUT_STAMP;

    /**
     * Name of this build of the application and its version number
     */
    public final String APPLICATION_ID;

    /**
     * Is true if the AFP Backend should be permitted to run
     */
    public final boolean AFP;

    /**
     * Is true if the AFP Trial version should be used
     */
    public final boolean AFPTrial;

    /**
     * Is true if features's feathering should be used
     */
    public final boolean FEATHERING;

    /**
     * The custom stamp
     */
    public final String CUSTOM_STAMP;

    /**
     * Name of the temporary directory.
     */
    public File TMPDIR;

    /**
     * URL of the broken image placeholder.
     */
    public final URLSpec BROKENIMAGE;

    /**
     * Location of the logo image file
     */
    public final URLSpec LOGO;

    /**
     * URL to the default stylesheet to transform XSL 1.1 input to XSL 1.0 + FO with RenderX extensions.
     */
    public final URLSpec XSL11_TO_XSL10RX_STYLESHEET;

    /**
     * URL to the stylesheet to transform XSL 1.1 input to XSL 1.1 + FO with RenderX extensions.
     */
    public final URLSpec FOOTNOTE_REORDERING_STYLESHEET;

    /**
     * URL to validation stylesheet.
     */
    public final URLSpec VALIDATOR_STYLESHEET;

    /**
     * URL to translation tables for spot colors or <code>null</code> if no spot color translation is needed.
     */
    public final URLSpec SPOT_COLOR_TRANSLATION_TABLE;

    /**
     * Boolean option specifying requested XSL 1.1 support. If enabled, the input recognizes XSL 1.1 constructs such as
     * inline-container, and the parser attempts to transform any input containing these constructs using the stylesheet
     * pointed to by <code>XSL11_TO_XSL10RX_STYLESHEET</code>.
     * 
     * @see #XSL11_TO_XSL10RX_STYLESHEET
     * @see #FOOTNOTE_REORDERING_STYLESHEET
     * @see #FOOTNOTE_REORDERING
     */
    public final boolean SUPPORT_XSL11;

    /**
     * Boolean option specifying requested XSL 1.1 support. If enabled, the input recognizes XSL 1.1 constructs such as
     * footnote class, and the parser attempts to transform any input containing these constructs using the stylesheet
     * pointed to by <code>FOOTNOTE_REORDERING_STYLESHEET</code>.
     * 
     * @see #SUPPORT_XSL11
     * @see #XSL11_TO_XSL10RX_STYLESHEET
     * @see #FOOTNOTE_REORDERING_STYLESHEET
     */
    public final boolean FOOTNOTE_REORDERING;

    /**
     * Flag to indicate whether any source input will be validated.
     */
    public final boolean VALIDATE;

    /**
     * Flag to indicate whether any source input that fails validation will be discarded or just sent for processing
     * without warning about the validation failure.
     */
    public final boolean DISCARD_IF_NOT_VALID;

    /**
     * Parser's strictness level.
     */
    public final int STRICTNESS;

    /**
     * Flag to indicate whether any input will be processed in the XEP 2.* compatible mode even if RenderX-specific
     * extensions are enabled.
     */
    public final boolean XEP2_COMPATIBLE_MODE;

    /**
     * Flag that switches on BIDI support in the area tree and rendering.
     */
    public final boolean ENABLE_BIDI;

    /**
     * Flag that switches on footnotes across multiple columns.
     */
    public final boolean PAGEWIDE_FOOTNOTES;

    /**
     * Flag that switches on eliding page elements that do not affect pagination when the following page break occurs at
     * the very beginning of the page.
     */
    public final boolean DISCARD_AFTER_HEADER;

    /**
     * Flag that switches on Tagged PDF documents.
     */
    public final boolean ENABLE_ACCESSIBILITY;

    /**
     * Flag to picks separate vs. collapsed border model for PDF renderings
     */
    public final boolean BORDER_COLLAPSE_SEPARATE;

    /**
     * Flag that switches off page footer at column and page breaks.
     */
    public final boolean OMIT_FOOTER_AT_BREAK;

    /**
     * Flag that switches on zero or negative rotation of fo:instream-foreign-object with svg graphics.
     */
    public final boolean ROTATE_ZERO_DEGREES;

    /**
     * Flag that switches off fo:footnodes that have the same footnote mark and footnote body factor.
     */
    public final boolean OMIT_IDENTICAL_FOOTNOTES;

    /**
     * Minimal page height in millipoints
     */
    public final int MIN_PAGE_HEIGHT;

    /**
     * Minimal page width in millipoints
     */
    public final int MIN_PAGE_WIDTH;

    /**
     * Initial page height in millipoints
     */
    public final int PAGE_HEIGHT;

    /**
     * Initial page width in millipoints
     */
    public final int PAGE_WIDTH;

    /**
     * Maximal page height in millipoints
     */
    public final int MAX_PAGE_HEIGHT;

    /**
     * Maximal page width in millipoints
     */
    public final int MAX_PAGE_WIDTH;

    /**
     * Number of letter-spacing steps threshold.
     */
    public final int LTF;

    /**
     * Reciprocal of per-CJK-letter config. space minimum in &#x20.
     */
    public final int CJF;

    /**
     * Width of the buffer for emulating the text-overflow property.
     */
    public final int PAGE_ID_WIDTH;

    /**
     * Flag enabling kerning
     */
    public final boolean KERN;

    /**
     * Variable to change default background-position for X
     */
    public final double SHIFT_TARGET_X;

    /**
     * Variable to change default background-position for Y
     */
    public final double SHIFT_TARGET_Y;

    /**
     * Flag to ignore the width of a column whose column-span is greater than one
     */
    public final boolean IGNORE_SPANNED_COLUMN_WIDTH;

    /**
     * Flag enabling merging of white space
     */
    public final boolean MERGE_WHITE_SPACE;

    /**
     * An object to handle caching.
     */
    public final URLCache cache;

    /**
     * An instance of some class to report XEP logging information to.
     */
    public final Logger logger;

    /**
     * ImageFactory instance to make backend-specific images
     */
    public final ImageFactory imageFactory;

    /**
     * An object to provide hyphenation data to XEP modules.
     */
    public final HyphenatorFactory hyphenFactory;

    /**
     * Font catalog data
     */
    public final FontCatalog fontCatalog;

    /**
     * Backend-specific configuration data in the section of xep.xml identified by the XML tag <generator-options>.
     * 
     * @see #getBackendOptions(String)
     */
    public final Hashtable generatorOptions = new Hashtable();

    /**
     * Get backend-specific options in the section of xep.xml identified by the XML tag <generator-options>.
     * 
     * @param backend
     *            the backend name. Aliases can be used along with the standard name.
     */
    public Properties getBackendOptions(String backend) {
        if (backend == null) {
            return null;
        }
        // Also returns null when the configuration file had no generator-options for that backend.
        // An AFP entry exists once any charset element has ended.
        String canonicalName = backendAliases.getProperty(backend.trim().toLowerCase());
        if (canonicalName == null) {
            return null;
        }
        return (Properties) generatorOptions.get(canonicalName);
    }

    /**
     * Handler collecting configuration data from the configuration file.
     */
    private Config config = new Config();

    // Constructors

    /**
     * Default constructor, will use the default configuration file. Client code normally supplies a properties object
     * with specific options.
     * 
     * @exception ConfigurationException
     *                if an error occurs related to the properties or content of the configuration file
     */
    public Conf() throws ConfigurationException {
        // With empty options, the configuration file comes from the user properties or defaults to
        // xep.xml. Messages go to a DefaultLogger.
        this(new Properties(), new DefaultLogger());
    }

    /**
     * Main constructor. The main processing engine (XML driver) calls this constructor with a property list retrieved
     * from the command line and the current environment and with a reference to the main driver.
     * 
     * @param options
     *            property list with user-specified options
     * @param l
     *            object implementing the Logger interface implemented by the caller (can be <code>null</code>).
     * 
     * @exception ConfigurationException
     *                if an error occurs related to the properties or content of the configuration file
     */
    public Conf(Properties options, Logger l) throws ConfigurationException {
        this(getDefaultConfigFile(options), options, l);
    } // constructor

    /**
     * Helper method that determines the location of the default configuration file: <code>options</code>, config,
     * system property com.ixrivia.xep.CONFIG.
     * 
     * @param options
     *            Command-line options, assumed to take precendence over the system properties.
     */
    private static final String getDefaultConfigFile(Properties options) {
        // Precedence order: a plain "CONFIG" option, then the prefixed name in the options, then
        // user properties, then xep.xml.
        String configfile = options.getProperty("CONFIG");
        if (configfile == null) {
            configfile = options.getProperty(OPTION_PREFIX + "CONFIG");
        }
        if (configfile == null) {
            configfile = User.getProperty(OPTION_PREFIX + "CONFIG");
        }
        if (configfile == null) {
            configfile = CONFIG;
        }
        return configfile;
    }

    /**
     * Primary constructor that takes the source of configuration data given by its systemID.
     * 
     * @param configURL
     *            systemID pointing to the configuration source
     * @param options
     *            command-line options overriding other property sources
     * @param l
     *            object implementing the Logger interface implemented by the caller (can be <code>null</code>).
     * 
     * @exception ConfigurationException
     *                if an error occurs related to the properties or content of the configuration file
     */
    public Conf(String configURL, Properties options, Logger l) throws ConfigurationException {
        this(createInputSource(configURL), createXMLReader(), options, l);
    }

    /**
     * Helper method that converts an IOException into a ConfigurationException so that it can be used in a constructor
     * delegation call.
     */
    private static final InputSource createInputSource(String url) throws ConfigurationException {
        try {
            return new com.ixrivia.sax.InputSource(url);
        } catch (IOException ioe) {
            throw new ConfigurationException(ioe);
        }
    }

    /**
     * Method that creates an instance of XMLReader through XMLReaderFactory, converting a SAXException into a
     * ConfigurationException.
     */
    private static final XMLReader createXMLReader() throws ConfigurationException {
        try {
            return XMLReaderFactory.createXMLReader();
        } catch (SAXException se) {
            throw new ConfigurationException(se);
        }
    }

    /**
     * The ultimate constructor that does all the work. Others delegate their job to this one.
     * 
     * @param source
     *            source of configuration data
     * @param parser
     *            SAX2 parser to process the configuration source
     * @param options
     *            command-line options overriding other property sources
     * @param l
     *            object implementing the Logger interface implemented by the caller (can be <code>null</code>).
     * 
     * @exception ConfigurationException
     *                if an error occurs related to the properties or content of the configuration file
     */
    public Conf(InputSource source, XMLReader parser, Properties options, Logger l) throws ConfigurationException {
        // Assigned first because printError, used by the name checks below, stays silent while
        // logger is null.
        logger = l;
        // Filter out non-existent option names, both invalid ones passed to
        // the constructor and those put in user.properties
        Enumeration e = options.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Unknown names are only reported, not rejected. "CONFIG" is accepted although it is
            // not in optionTypes, because it picks the configuration file itself.
            if ("CONFIG".equals(key) || optionTypes.get(key) != null) {
                continue;
            }
            printError("Invalid option name in the argument list: " + key);
        }
        e = User.getProperties().propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (!key.startsWith(OPTION_PREFIX)) {
                continue;
            }
            String shortkey = key.substring(OPTION_PREFIX.length());
            // Keys with a further dot after the prefix are skipped without a report. For example,
            // com.ixrivia.xep.a.b is ignored while com.ixrivia.xep.FOO is reported as invalid.
            // OUTPUT_PRODUCER is the command lines' (Driver.getOutputProducer); a name also given
            // as an option was reported above.
            if (shortkey.indexOf('.') != -1 || "CONFIG".equals(shortkey) || "OUTPUT_PRODUCER".equals(shortkey)
                || optionTypes.get(shortkey) != null || options.getProperty(shortkey) != null) {
                continue;
            }
            printError("Invalid name of the configuration system property: " + key);
        }

        // Store xep.xml data in two steps. First pass builds an in-memory
        // copy of the file
        String sysID = source.getSystemId();
        // The configuration file is parsed only once, into storage. The recorded events are
        // replayed later to Config, the hyphenator factory and the font catalog, each given the
        // original system ID through NullSource.
        SAXStorage storage = new SAXStorage();
        try {
            parser.setContentHandler(storage);
            parser.parse(source);
        } catch (IOException ioe) {
            throw new ConfigurationException("Error while reading configuration file: " + ioe.toString());
        } catch (SAXException se) {
            throw new ConfigurationException("Structure error in configuration file: " + se.toString());
        }
        // Second pass filters stored content through our Config class.
        try {
            config.parse(new NullSource(sysID), storage);
        } catch (IOException ioe) {
            throw new ConfigurationException("Error while reading configuration file: " + ioe.toString());
        } catch (SAXException se) {
            throw new ConfigurationException("Structure error in configuration file: " + se.toString());
        }

        Hashtable finalOptions = new Hashtable();

        // Now try and fill in all the options in order of precedence:
        // 1) Command line
        // 2) Configuration file
        // 3) User.properties, e.g., environment.
        // 4) Built-in defaults
        e = optionTypes.propertyNames();
        // Every key in optionTypes ends up with a value, because the built-in default is the last
        // fallback. A name never registered through createOption is never read, so an unknown
        // option has no effect beyond the error logged above.
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String type = optionTypes.getProperty(key);
            Object value = options.getProperty(key);

            if (value == null) {
                value = config.options.get(key);
            }
            if (value == null) {
                value = User.getProperty(OPTION_PREFIX + key);
            }
            if (value == null) {
                value = defaultOptions.getProperty(key);
            }

            // Only plain strings are resolved here, against the configuration file's system ID.
            // URI values set in the configuration file arrive as URLSpec, already resolved against
            // their element's base by Config, so the instanceof test keeps them from being
            // resolved twice. Other types, including "URI_EXTENDED" and "file", stay strings.
            if (type.equals("URI") && value instanceof String) {
                value = resolveURI((String) value, sysID, key);
            }
            finalOptions.put(key, value);
        }

        // use the finalOptions Hashtable for all getXXXOption calls from this point on!

        // Read licensing information
        LicenseReader lr = new LicenseReader(this, (URLSpec) finalOptions.get("LICENSE"));
        // Now ready to initialize settings from the section 'License'.
        ANNOTATION = lr.getAnnotation();
        PUT_STAMP = lr.hasStamp();
        AFP = lr.AFPOn();
        AFPTrial = lr.AFPTrialOn();
        FEATHERING = lr.FeatheringOn();
        CUSTOM_STAMP = lr.getCustomStamp();
        // Initialize other options
        APPLICATION_ID = "XEP " + VERSION_NUMBER;

        // URLSpec-valued options

        XSL11_TO_XSL10RX_STYLESHEET = (URLSpec) finalOptions.get("XSL11_TO_XSL10RX_STYLESHEET");
        FOOTNOTE_REORDERING_STYLESHEET = (URLSpec) finalOptions.get("FOOTNOTE_REORDERING_STYLESHEET");
        VALIDATOR_STYLESHEET = (URLSpec) finalOptions.get("VALIDATOR_STYLESHEET");
        BROKENIMAGE = (URLSpec) finalOptions.get("BROKENIMAGE");
        LOGO = (URLSpec) finalOptions.get("LOGO");

        // Boolean-valued options

        SUPPORT_XSL11 = getBooleanOption("SUPPORT_XSL11", finalOptions);
        FOOTNOTE_REORDERING = getBooleanOption("FOOTNOTE_REORDERING", finalOptions);
        VALIDATE = getBooleanOption("VALIDATE", finalOptions);
        DISCARD_IF_NOT_VALID = getBooleanOption("DISCARD_IF_NOT_VALID", finalOptions);
        STRICTNESS = getIntOption("STRICTNESS", finalOptions);

        XEP2_COMPATIBLE_MODE = getBooleanOption("XEP2_COMPATIBLE_MODE", finalOptions);
        PAGEWIDE_FOOTNOTES = getBooleanOption("PAGEWIDE_FOOTNOTES", finalOptions);
        DISCARD_AFTER_HEADER = getBooleanOption("DISCARD_AFTER_HEADER", finalOptions);
        ENABLE_BIDI = getBooleanOption("ENABLE_BIDI", finalOptions);
        ENABLE_ACCESSIBILITY = getBooleanOption("ENABLE_ACCESSIBILITY", finalOptions);
        BORDER_COLLAPSE_SEPARATE = getBooleanOption("BORDER_COLLAPSE_SEPARATE", finalOptions);
        OMIT_FOOTER_AT_BREAK = getBooleanOption("OMIT_FOOTER_AT_BREAK", finalOptions);
        ROTATE_ZERO_DEGREES = getBooleanOption("ROTATE_ZERO_DEGREES", finalOptions);
        OMIT_IDENTICAL_FOOTNOTES = getBooleanOption("OMIT_IDENTICAL_FOOTNOTES", finalOptions);

        // length-valued options

        MIN_PAGE_HEIGHT = getLengthOption("MIN_PAGE_HEIGHT", finalOptions);
        MIN_PAGE_WIDTH = getLengthOption("MIN_PAGE_WIDTH", finalOptions);
        PAGE_HEIGHT = getLengthOption("PAGE_HEIGHT", finalOptions);
        PAGE_WIDTH = getLengthOption("PAGE_WIDTH", finalOptions);
        MAX_PAGE_HEIGHT = getLengthOption("MAX_PAGE_HEIGHT", finalOptions);
        MAX_PAGE_WIDTH = getLengthOption("MAX_PAGE_WIDTH", finalOptions);

        // integer-valued options

        LTF = getIntOption("LTF", finalOptions);
        KERN = getBooleanOption("KERN", finalOptions);

        CJF = getIntOption("CJF", finalOptions);
        PAGE_ID_WIDTH = getIntOption("PAGE_ID_WIDTH", finalOptions);

        SHIFT_TARGET_X = getDoubleOption("SHIFT_TARGET_X", finalOptions);
        SHIFT_TARGET_Y = getDoubleOption("SHIFT_TARGET_Y", finalOptions);

        IGNORE_SPANNED_COLUMN_WIDTH = getBooleanOption("IGNORE_SPANNED_COLUMN_WIDTH", finalOptions);
        MERGE_WHITE_SPACE = getBooleanOption("MERGE_WHITE_SPACE", finalOptions);

        // The spot color translation table is resolved to a URL and published as a system property
        String trTable = (String) finalOptions.get("SPOT_COLOR_TRANSLATION_TABLE");
        if ("none".equals(trTable.trim())) {
            SPOT_COLOR_TRANSLATION_TABLE = null;
        } else {
            SPOT_COLOR_TRANSLATION_TABLE = resolveURI(trTable, sysID, "SPOT_COLOR_TRANSLATION_TABLE");
            Properties props = User.getProperties();
            props.setProperty("com.ixrivia.xep.SPOT_COLOR_TRANSLATION_TABLE", SPOT_COLOR_TRANSLATION_TABLE.toString());
            User.setProperties(props);
        }

        // "none" leaves TMPDIR null and skips the checks. A "file:" URL is converted to a File;
        // any other value is a path, relative to the working directory for the default ".".
        // Otherwise the directory must exist, be a directory and be writable.
        String tmpDirName = (String) finalOptions.get("TMPDIR");
        if ("none".equals(tmpDirName.trim())) {
            TMPDIR = null;
        } else {
            if (tmpDirName.toLowerCase().startsWith("file:")) {
                URL tmpDirURL = null;
                try {
                    tmpDirURL = new URL(tmpDirName);
                } catch (MalformedURLException mue) {
                    throw new ConfigurationException("File URL '" + tmpDirName + "'" + "in TMPDIR option cannot be parsed: " + mue.getMessage());
                }
                TMPDIR = URLUtil.toFile(tmpDirURL);
            } else {
                TMPDIR = new File(tmpDirName);
            }

            if (!TMPDIR.exists()) {
                throw new ConfigurationException("Temporary directory " + TMPDIR + " does not exist");
            }
            if (!TMPDIR.isDirectory()) {
                throw new ConfigurationException("Temporary directory " + TMPDIR + " is not a directory");
            }
            if (!TMPDIR.canWrite()) {
                throw new ConfigurationException("Temporary directory " + TMPDIR + " is not writeable");
            }
        }

        // cache should be created *after* TMPDIR is set
        cache = getCache();

        // Hyphenation is optional: any failure is logged and leaves hyphenFactory null. A font
        // catalog failure below, by contrast, aborts the configuration.
        HyphenatorFactory hf = null;
        try {
            hf = new TeXHyphenatorFactory(new NullSource(sysID), storage, logger);
        } catch (Exception ex) {
            if (logger != null) {
                logger.exception("Hyphenation failed to initialize; hyphenation disabled", ex);
            }
        }
        hyphenFactory = hf;

        try {
            fontCatalog = new FontCatalog(new NullSource(sysID), storage, cache, logger);
        } catch (Exception ex) {
            throw new ConfigurationException(ex);
        }

        // Created last because it needs the font catalog, the cache and BROKENIMAGE.
        imageFactory = new ImageFactory(fontCatalog, cache, logger, BROKENIMAGE);

        // initialize XML-related stuff here
        Parser.init();

    } // constructor

    /**
     * Relative values resolve against the configuration file's location. A malformed system ID is
     * logged, and the value is then resolved without a base.
     */
    private URLSpec resolveURI(String value, String sysID, String key) throws ConfigurationException {
        URLSpec root = null;
        URLSpec url = null;
        boolean badRoot = false;
        // Resolve the value against the system ID of the configuration source
        if (root == null && sysID != null && !badRoot) {
            try {
                root = new URLSpec(sysID);
            } catch (MalformedURLException mue) {
                printError("Cannot make base directory from system ID: '" + sysID + "'");
                badRoot = true;
            }
        }
        try {
            url = new URLSpec(root, value);
        } catch (MalformedURLException mue) {
            throw new ConfigurationException("Invalid URL in the value of property " + key + ": '" + value + "'");
        }
        return url;
    }

    /**
     * Reads TMPDIR, which may be null when it is set to "none". Because the constructor calls this
     * overridable method, an override runs before any subclass constructor body.
     */
    protected URLCache getCache() {
        return new URLCache(TMPDIR, logger);
    }

    /** Drops the cached documents and images. */
    public void cleanup() {
        cache.cleanup();
        imageFactory.clearCache();
    }

    /**
     * Compare the specified date to today's date. Returns 0 if the date is today or cannot be parsed, a negative integer
     * if the date is in the past, and a positive number if it is in the future.
     * 
     * @param date
     *            The date specification as year, month and day, e.g. yyyy-mm-dd or yyyy/mm/dd
     * @return the difference in the first field (year, month or day) that differs from today's date
     */
    private static final int compareDate(String date) throws LicenseException {
        if (date == null) {
            return 0;
        }
        // Fields may be separated by '-', '/', space, tab, CR or LF. Exactly three numeric fields
        // are needed; anything else returns 0.
        StringTokenizer st = new StringTokenizer(date, "-/ \t\r\n");
        try {
            // parse the date...
            if (!st.hasMoreTokens()) {
                return 0;
            }
            // Years 0 to 99 get 2000 added. Any other year below 2000, negative ones included,
            // counts as unparseable and yields 0.
            int year = Integer.parseInt(st.nextToken());
            if (year >= 0 && year <= 99) {
                year += 2000;
            } else if (year < 2000) {
                return 0;
            }
            if (!st.hasMoreTokens()) {
                return 0;
            }
            // Calendar months are zero-based, so the parsed month is shifted down to match
            // Calendar.MONTH.
            int month = Integer.parseInt(st.nextToken()) - 1; // minus one for
                                                              // January = 0
            if (month < 0 || month >= 12) {
                return 0;
            }
            if (!st.hasMoreTokens()) {
                return 0;
            }
            int day_of_month = Integer.parseInt(st.nextToken());
            if (day_of_month <= 0 || day_of_month > 31) {
                return 0;
            }
            if (st.hasMoreTokens()) {
                return 0;
            }

            // ...compare to today's date
            Calendar calendar = new GregorianCalendar();
            int current_year = calendar.get(Calendar.YEAR);
            int current_month = calendar.get(Calendar.MONTH);
            int current_day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
            // Only the first differing field is compared. For example, a date one month back in
            // the current year gives -1 whatever the day, and a date one year ahead gives 1.
            if (current_year != year) {
                return year - current_year;
            }
            if (current_month != month) {
                return month - current_month;
            }
            if (current_day_of_month != day_of_month) {
                return day_of_month - current_day_of_month;
            }
        } catch (NumberFormatException nfe) {
            return 0;
        }
        return 0;
    }

    /**
     * Private SAX event handler attached to an instance of the license file while it is parsed from within the main
     * constructor.
     */
    private static class LicenseReader extends DefaultHandler {
        private boolean insideAnnotation;
        private boolean insideProduct;
        private StringBuffer annotationBuffer;
        private String expirationDate;
        private boolean hasStamp;
        private boolean AFP;
        private boolean AFPTrial;
        private boolean feathering;
        private boolean insideCustomStamp;
        private StringBuffer customStamp;
        private final Conf conf;

        /**
         * Constructor performs the signature check and the expiration check for the license file and throws if one of
         * these checks fails.
         */
        public LicenseReader(Conf conf, URLSpec license) throws LicenseException {
            super();
            this.conf = conf;
            insideAnnotation = false;
            insideProduct = false;
            annotationBuffer = null;
            expirationDate = null;
            hasStamp = false;
            AFP = false;
            AFPTrial = false;
            feathering = false;
            insideCustomStamp = false;
            customStamp = null;
            boolean ok = false;
            try {
                // CarbonCopyParser records the events seen while CheckSignedXML verifies the
                // signature against PUBLICKEY. The copy is then replayed into this handler, so the
                // license file is read only once.
                CarbonCopyParser copyParser = new CarbonCopyParser(XMLReaderFactory.createXMLReader());
                ok = CheckSignedXML.check(new com.ixrivia.sax.InputSource(license), copyParser, PUBLICKEY);
                SAXStorage storage = copyParser.getCC();
                storage.setContentHandler(this);
                // The copy is replayed even when ok is false; the failed check is reported only
                // afterwards.
                storage.play();
            } catch (SAXException e) {
                throw new LicenseException("Cannot parse license file '" + license + "'", e);
            } catch (IOException e) {
                throw new LicenseException("Cannot read license file '" + license + "'", e);
            } catch (Exception e) { // any other failure, including runtime exceptions
                e.printStackTrace();
                throw new LicenseException("Error processing license file '" + license + "'", e);
            }
            if (!ok) {
                throw new LicenseException("License check failed on license file '" + license + "'");
            }
            // Verify that today's date is within the period of validity
            if (compareDate(expirationDate) < 0) {
                throw new LicenseException("License in file '" + license + "' expired " + expirationDate);
            }
        }

        /**
         * Callback on element start that collects the expiration date and the features of the product.
         */
        public void startElement(String uri, String name, String qname, Attributes attrs) {
            // expires is read from the license element wherever it appears. Features count only
            // inside a product whose name equals NAME.
            if ("license".equals(name)) {
                expirationDate = attrs.getValue("expires");
            } else if ("product".equals(name)) {
                if (Conf.NAME.equals(attrs.getValue("name"))) {
                    insideProduct = true;
                }
            } else if (insideProduct && "feature".equals(name)) {
                String featureName = attrs.getValue("name");
                if ("stamp".equals(featureName)) {
                    hasStamp = true;
                } else if ("annotation".equals(featureName)) {
                    // Each annotation feature gets a new buffer, so a later annotation feature
                    // replaces the text of an earlier one.
                    annotationBuffer = new StringBuffer();
                    insideAnnotation = true;
                } else if ("AFPBackend".equals(featureName)) {
                    AFP = true;
                } else if ("AFPBackendTrial".equals(featureName)) {
                    // The trial feature also turns on the AFP backend.
                    AFP = true;
                    AFPTrial = true;
                } else if ("Feathering".equals(featureName)) {
                    feathering = true;
                } else if ("CustomStamp".equals(featureName)) {
                    customStamp = new StringBuffer();
                    insideCustomStamp = true;
                }
            }
        }

        public void endElement(String uri, String name, String qname) {
            if ("product".equals(name)) {
                insideProduct = false;
            }
            if (insideProduct && "feature".equals(name)) {
                insideAnnotation = false;
                insideCustomStamp = false;
            }
        }

        public void characters(char[] ch, int offset, int length) {
            if (insideAnnotation) {
                // Text may arrive in several chunks; it is appended until the enclosing feature
                // ends.
                annotationBuffer.append(ch, offset, length);
            }
            if (insideCustomStamp) {
                customStamp.append(ch, offset, length);
            }
        }

        /**
         * @return the annotation, trimmed of leading/trailing whitespace
         */
        public String getAnnotation() {
            // null when the license has no annotation feature.
            if (annotationBuffer == null) {
                return null;
            }
            return annotationBuffer.toString().trim();
        }

        boolean hasStamp() {
            return hasStamp;
        }

        boolean AFPOn() {
            return AFP;
        }

        boolean AFPTrialOn() {
            return AFPTrial;
        }

        boolean FeatheringOn() {
            return feathering;
        }

        String getCustomStamp() {
            if (customStamp == null) {
                return null;
            }
            return customStamp.toString().trim();
        }

    }

    /**
     * Methods for testing purposes: delegate to private copies of startElement/endElement for the private inner class
     * Config while allowing access to these methods by external classes including the test suite.
     */
    public void testStartElement(String uri, String name, String qname, Attributes attrs, Hashtable context) {
        // Goes through the same skip counter and namespace check as parsing. The caller supplies
        // the context, including any "generator-format" or "base" entries.
        config.startElement(uri, name, qname, attrs, context);
    }

    public void testEndElement(String uri, String name, String qname, Hashtable context) {
        config.endElement(uri, name, qname, context);
    }

    /**
     * Private class to handle Config-specific Sax events.
     */
    private class Config implements ConfigHandler {
        private static final String NSURI = "http://www.ixrivia.com/" + NAME + "/config";
        public final Hashtable options = new Hashtable();
        /**
         * skip counts open elements being ignored. Once set to 1 on an element, each nested start
         * increments it and each end decrements it, so the whole subtree is dropped and the count
         * returns to 0 at that element's own end.
         */
        private int skip = 0;

        public void startDocument(Hashtable context) {
        }

        public void endDocument(Hashtable context) {
        }

        public void characters(char[] text, int offset, int length, Hashtable context) {
            if (skip > 0) {
                return;
            }
        }

        public void processingInstruction(String target, String data, Hashtable context) {
            if (skip > 0) {
                return;
            }
        }

        public Config() {
        }

        /**
         * Callback on start of elements.
         */
        public void startElement(String uri, String name, String qname, Attributes attrs, Hashtable context) {
            if (skip > 0) {
                skip++;
                return;
            }
            // Only elements with no namespace or with NSURI are read. Elements in other namespaces
            // are ignored, but their children are still examined.
            if (!"".equals(uri) && !NSURI.equals(uri)) {
                return;
            }
            int unicodeInt;
            int afpInt;
            if (name.equals("option")) {
                String key = getRequiredValue(name, attrs, "name");
                String value = getRequiredValue(name, attrs, "value");
                if (key == null || value == null) {
                    return;
                }

                // A "generator-format" entry in context, set when generator-options starts, makes
                // this option backend-specific.
                String backend = (String) context.get("generator-format");
                if (backend == null) {
                    // Names in the main section are normalized; for example, " page-width "
                    // becomes PAGE_WIDTH. Names inside generator-options are stored verbatim.
                    String readyKey = key.trim().toUpperCase().replace('-', '_');
                    String type = (String) optionTypes.get(readyKey);
                    if (type == null) {
                        printError("Invalid option name in the configuration file: " + key);
                        return;
                    }
                    // URI values are resolved here against the element's base. A malformed one is
                    // logged and dropped, so a lower-precedence source supplies the value.
                    if ("URI".equals(type)) {
                        try {
                            options.put(readyKey, new URLSpec((URLSpec) context.get("base"), value));
                        } catch (MalformedURLException mue) {
                            printError("Invalid value in the configuration file: " + key + "=\"" + value
                                    + "\"; setting ignored");
                        }
                    } else {
                        options.put(readyKey, value);
                    }
                } else {
                    Properties backOptions = (Properties) generatorOptions.get(backend);
                    if (backOptions == null) {
                        generatorOptions.put(backend, backOptions = new Properties());
                    }
                    backOptions.put(key, value);
                }
            } else if (name.equals(("generator-options"))) {
                String backend = getRequiredValue(name, attrs, "format");
                if (backend == null) {
                    return;
                }
                String canonicalName = backendAliases.getProperty(backend.trim().toLowerCase());
                if (canonicalName == null) {
                    printError("Invalid format name for generator options: '" + backend + "'");
                    skip = 1;
                    return;
                }
                // Stored under the canonical name, so getBackendOptions finds these options under
                // any alias.
                context.put("generator-format", canonicalName);
            } else if (name.equals("charset")) {
                // Each charset starts with fresh code-range, codepage and character state.
                AFPCodePageName = getRequiredValue(name, attrs, "name");
                unicodeToAfp = null;
                arrayFrom.clear();
                arrayTo.clear();
                AFPCodePage = null;
                AFPName = null;
                AFPIbmName = null;
                AFPForceLatin = false;
            } else if (name.equals("code-range")) {
                try {
                    // Characters 2 to 5 are read as hex; for example, "0x00FF" gives 255. A
                    // non-hex value is logged, and the rest of the element is skipped.
                    String fromValue = getRequiredValue(name, attrs, "from");
                    String toValue = getRequiredValue(name, attrs, "to");
                    if (fromValue == null || toValue == null) {
                        return;
                    }
                    int from = Integer.parseInt(fromValue.substring(2, 6), 16);
                    int to = Integer.parseInt(toValue.substring(2, 6), 16);
                    arrayFrom.add(new Integer(from));
                    arrayTo.add(new Integer(to));
                } catch (NumberFormatException e) {
                    skip = 1;
                    printError("Wrong number format; element skipped");
                } catch (StringIndexOutOfBoundsException e) {
                    skip = 1;
                    printError("Wrong number format; element skipped");
                }

            } else if (name.equals("codepage")) {
                AFPName = getRequiredValue(name, attrs, "name");
                AFPIbmName = getRequiredValue(name, attrs, "ibm-name");
                String forceLatinValue = getRequiredValue(name, attrs, "forcelatin");
                // forcelatin is mandatory and matched case-sensitively against "true", "yes" and
                // "1".
                AFPForceLatin = "true".equals(forceLatinValue) || "yes".equals(forceLatinValue) || "1".equals(forceLatinValue);
            } else if (name.equals("character")) {
                String unicode = getRequiredValue(name, attrs, "unicode");
                String afp = "";
                // A missing unicode attribute has already set skip in getRequiredValue, so the
                // element is abandoned here.
                if (skip != 0) {
                    return;
                }
                afp = getRequiredValue(name, attrs, "afp");
                if (afp == null) {
                    return;
                }

                try {
                    unicodeInt = Integer.parseInt(unicode.substring(2, 6), 16);
                    // The afp value keeps two hex digits, characters 2 and 3; for example, "0x41"
                    // gives 65. The unicode value keeps four digits, as in code-range.
                    afpInt = Integer.parseInt(afp.substring(2, 4), 16);
                    if (unicodeToAfp == null) {
                        unicodeToAfp = new HashMap();
                    }
                    unicodeToAfp.put(new Integer(unicodeInt), new Integer(afpInt));
                } catch (NumberFormatException e) {
                    skip = 1;
                    printError("Wrong number format; element skipped");
                }
            }
        }

        /**
         * Per-endElement callback
         */
        public void endElement(String uri, String name, String qname, Hashtable context) {
            if (skip > 0) {
                skip--;
                return;
            }
            if (!"".equals(uri) && !NSURI.equals(uri)) {
                return;
            }
            if (name.equals("charset")) {
                String backend = "AFP";
                Properties backOptions = (Properties) generatorOptions.get(backend);
                if (backOptions == null) {
                    generatorOptions.put(backend, backOptions = new Properties());
                }
                // Without both codepage names no code page is registered, although the AFP options
                // table has been created.
                if (AFPName == null || AFPIbmName == null) {
                    return;
                }
                if (arrayFrom.size() == 0) {
                    printError("For codepage " + AFPCodePageName + "don`t define any code-range.");
                    return;
                } else {
                    int from = ((Integer) arrayFrom.get(0)).intValue();
                    int to = ((Integer) arrayTo.get(0)).intValue();
                    // The first range goes to the constructor, and the remaining ranges are added
                    // in document order.
                    AFPCodePage = new CodePage(AFPIbmName, AFPName, from, to, AFPForceLatin);
                    for (int i = 1; i < arrayFrom.size(); i++) {
                        from = ((Integer) arrayFrom.get(i)).intValue();
                        to = ((Integer) arrayTo.get(i)).intValue();
                        AFPCodePage.addCodeRange(from, to);
                    }
                    if ((unicodeToAfp != null) && unicodeToAfp.size() > 0) {
                        AFPCodePage.unicodeToAFP = unicodeToAfp;
                    }
                    // Cleared so the next charset does not inherit this charset's characters.
                    unicodeToAfp = null;
                }
                AFPCodePage.codePageNumber = AFPCodePageCounter;
                AFPCodePage.name = new String(AFPCodePageName);
                // The key is "CODEPAGE" plus the upper-cased charset name; for example, charset
                // "latin1" gives CODEPAGELATIN1. COUNTERCODEPAGE is overwritten on each
                // registration, so after three code pages it holds 2.
                backOptions.put(new StringBuffer().append("CODEPAGE").append(AFPCodePageName.toUpperCase()).toString(), AFPCodePage);
                backOptions.put("COUNTERCODEPAGE", new Integer(AFPCodePageCounter));
                AFPCodePageCounter++;
                return;
            }
        }

        /**
         * A missing attribute is logged and sets skip, so the rest of the element and its children
         * are ignored. Callers still receive null and must check for it.
         */
        private final String getRequiredValue(String name, Attributes attrs, String att) {
            String value = attrs.getValue(att);
            if (value == null) {
                printError("Mandatory attribute '" + att + "' is missing on element '" + name + "'; element skipped");
                skip = 1;
            }
            return value;
        }

        public final void parse(InputSource src, XMLReader reader) throws SAXException, IOException {
            reader.setContentHandler(new ConfigHandlerAdapter(this, new URLSpec(src.getSystemId())));
            reader.parse(src);
        }
    } // Config

    /**
     * Helper method to print a warning message. Synchronized on the logger.
     */
    private void printWarning(String msg) {
        if (logger == null) {
            return;
        }
        // Messages are written one at a time per logger instance, and a null logger drops them.
        synchronized (logger) {
            logger.warning(msg);
        }
    }

    /**
     * Helper method to print an error message. Synchronized on the logger.
     */
    private void printError(String msg) {
        if (logger == null) {
            return;
        }
        synchronized (logger) {
            logger.error(msg);
        }
    }

    /**
     * Helper method to print an exception message. Synchronized on the logger.
     * 
     * @param msg
     *            the message
     * @param e
     *            the exception
     */
    private void printException(String msg, Exception e) {
        if (logger == null) {
            return;
        }
        synchronized (logger) {
            logger.exception(msg, e);
        }
    }

    /**
     * Helper method to read a boolean option.
     */
    private boolean getBooleanOption(String key, Hashtable options) {
        String value = (String) options.get(key);
        // Accepts true/yes and false/no in any case, ignoring surrounding spaces. Any other value
        // is logged and replaced by the default, which counts as true only when it reads "true".
        if ("true".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value.trim())) {
            return false;
        }
        if ("yes".equalsIgnoreCase(value.trim())) {
            return true;
        }
        if ("no".equalsIgnoreCase(value.trim())) {
            return false;
        }
        String defvalue = (String) defaultOptions.get(key);
        printError("Invalid boolean value " + key + "='" + value + "'; reverting to the default value of '" + defvalue + "'");
        return "true".equalsIgnoreCase(defvalue);
    }

    /**
     * Helper method to read an integer option.
     */
    private int getIntOption(String key, Hashtable options) {
        String value = (String) options.get(key);
        try {
            // A malformed value is logged and replaced by the parsed default. Only a bad built-in
            // default raises the RuntimeException.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            String defvalue = (String) defaultOptions.get(key);
            printError("Invalid integer value " + key + "='" + value + "'; reverting to the default value of '" + defvalue
                    + "'");
            try {
                return Integer.parseInt(defvalue);
            } catch (NumberFormatException e1) {
                throw new RuntimeException("Invalid integer value " + key + "='" + defvalue
                        + "' in the default values: " + e1.getMessage());
            }
        }
    }
    
    /**
     * Helper method to read a double option.
     */
    private double getDoubleOption(String key, Hashtable options) {
        String value = (String) options.get(key);
        try {
            // Same fallback rule as getIntOption.
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            String defvalue = (String) defaultOptions.get(key);
            printError("Invalid double value " + key + "='" + value + "'; reverting to the default value of '" + defvalue
                    + "'");
            try {
                return Double.valueOf(defvalue);
            } catch (NumberFormatException e1) {
                throw new RuntimeException("Invalid double value " + key + "='" + defvalue
                        + "' in the default values: " + e1.getMessage());
            }
        }
    }

    /**
     * Helper method to read a length option.
     */
    private int getLengthOption(String key, Hashtable options) {
        String value = (String) options.get(key);
        try {
            // Only the user value is trimmed; the default is parsed as stored. The
            // RuntimeException branch fires only when a built-in default itself is malformed.
            return parseLengthSpecifier(value.trim());
        } catch (NumberFormatException e) {
            String defvalue = (String) defaultOptions.get(key);
            printError("Invalid length specifier " + key + "='" + value + "'; reverting to the default value of '"
                    + defvalue + "'");
            try {
                return parseLengthSpecifier(defvalue);
            } catch (NumberFormatException e1) {
                throw new RuntimeException("Invalid length specifier " + key + "='" + defvalue
                        + "' in the default values: " + e1.getMessage());
            }
        }
    }

    /**
     * Private auxiliary method to convert a length specifier to millipoints.
     */
    private static final int parseLengthSpecifier(String value) throws NumberFormatException {
        // Units are the lowercase suffixes pt, in, px, pc, cm and mm. Anything else, including a
        // bare number, throws NumberFormatException. For example, "11in" gives 11 × 72 × 1000 =
        // 792000 and "1cm" gives 28346.46, rounded to 28346.
        double scale = 1.;
        if (value.endsWith("pt")) {
            scale = 1.;
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("in")) {
            scale = 72.;
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("px")) {
            scale = .6; // an approximation
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("pc")) {
            scale = 12.;
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("cm")) {
            scale = 72. / 2.54;
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("mm")) {
            scale = 72. / 25.4;
            value = value.substring(0, value.length() - 2);
        } else {
            throw new NumberFormatException("Unknown measurement units in '" + value + "'");
        }
        // The number is trimmed after the suffix is removed, so "11 in" also works. The largest
        // default, 200in, is 14400000 millipoints, well inside int range.
        return (int) Math.round(Double.valueOf(value.trim()).doubleValue() * scale * SCALE);
    }

} // Conf
