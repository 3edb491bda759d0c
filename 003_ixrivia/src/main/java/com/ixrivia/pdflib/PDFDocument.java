package com.ixrivia.pdflib;

import static com.ixrivia.pdflib.PDFOutputStream.pdf_float;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontConfigurationException;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.U28;
import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.EPSImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Base64OutputStream;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class PDFDocument {

	public static final String DEFAULT_PDF_VERSION = "1.4";
	
	public static final String DEFAULT_PDFX_CONFORMANCE_STATUS = "none";
	
	public static final String DEFAULT_PDFA_CONFORMANCE_STATUS = "none";

	/**
	 * Specifies whether custom structure types have to be supported.
	 */
	public static boolean useCustomStructureTypes = true;

	int NONE = 0;
	int FILL_WINDING = 0;
	int FILL_EVENODD = 1;
	int fillRule;

	PDFOutputStream outputPDF;
	
	boolean printText; 
  boolean printMarkedContent;
	boolean initializationFinished;
	boolean dropUnusedDestinations;
	Page firstPage;
	Page currentPage;

	/**
	 * Contains information about currently created image object.
	 */
	PDFImage currentImage;

	Links links;
	Fonts fonts;
	Images images;
	SpotColors spotColors;
	ExtGStates gStates;
	OutputIntents outputintents;
  StructElements structelems;
  StructElem currentStructElem;

	private float text_x;
	private float text_y;
	private float hscale=1.0f;
	private float wspace=0.0f;
	private float cspace=0.0f;
	private boolean newpos=true;
	private float fontSize=0f;
	private float fontSlant=0f;

	/*
	 * Internal flags which indicate that some warning messages already printed.
	 */
	boolean unsupportedOpacityWarning = false;
	boolean forcedCMYKColorWarning = false;

	/**
	 * Contains information about destination pages and coordinates
	 * for each named destination; the initial destination is looked up here.
	 */
	private Hashtable destStorage = new Hashtable();
	
	/**
	 * Contains ids of all used destinations if <code>dropUnusedDestinations</code>
	 * option is set.
	 */
	private Hashtable usedDestinations = null;
	
	/**
	 * This variable saves the destination set by
	 * {@link #setInitialDestination(String)} until the document processing
	 * stops.
	 */
	String initialDestination = null;

	/**
	 * This variable saves the zoom factor set by
	 * {@link #setInitialZoom(String)} until the document processing stops.
	 */
	String initialZoom = null;
	
	/**
	 * Contains information about PDF version of currently produced document.
	 */
	String pdfVersion = DEFAULT_PDF_VERSION;
	
	/**
	 * Contains information about PDF/X version of currently produced document.
	 */
	String pdfxConformanceStatus = DEFAULT_PDFX_CONFORMANCE_STATUS;
	
	/**
	 * Contains information about PDF/A version of currently produced document.
	 */
	String pdfaConformanceStatus = DEFAULT_PDFA_CONFORMANCE_STATUS;

	/**
	 * Specifies whether tagged PDF will be generated.
	 */
	boolean taggedPDF;

	/**
	 * Contains information about all document's pageboundaries specified 
	 * by <code>setPageBoundaryEntry</code> methods.
	 */
	private final Hashtable pageboundaries = new Hashtable();

	/**
	 * Refers either to <code>Page.pageboundaries</code>
	 * if a page is currently created, or to
	 * <code>PDFDocument.pageboundaries</code> otherwise.
	 */
	private Hashtable currentPageBoundaries = null;

	/**
	 * Contains information about all document's paper marks specified 
	 * by <code>setPrinterMarkEntry</code> methods.
	 */
	private final List printermarks = new List();

	/**
	 * Refers either to <code>Page.printermarks</code>
	 * if a page is currently created, or to
	 * <code>PDFDocument.printermarks</code> otherwise.
	 */
	private List currentPrinterMarks = null;

	final ImageFactory imageFactory;

	final FontCatalog fontCatalog;

	final ErrorHandler errorHandler;

	final U28 u28;

  /**
   * Sets the initial destination.
   * Use this method when the initial destination is set before the actual
   * processing of document was started, for example, by FO stylesheet 
   * parameter.
   * <P>
   * @see #setInitialZoom
   */
  public void setInitialDestination(String dest) {
    initialDestination = dest;
  }

  /**
   * Sets the zoom factor for the initial destination.
   * Use this method when the zoom factor is set before the actual
   * processing of document was started, for example, by FO stylesheet 
   * parameter.
   * <P>
   * @see #setInitialDestination
   */
  public void setInitialZoom(String zoom) {
    initialZoom = zoom;
  }

  /**
   * Sets view mode for the document.
   * If the value is incorrect, a warning message is generated
   * and the parameter is ignored.
   */
  public void setViewMode(String mode) {
    try {
      outputPDF.trailer.catalog.setViewMode(mode);
    } catch (PDFException e) {
    	errorHandler.warning(e.getMessage() + "; parameter ignored");
    }
  }

  /**
   * Sets page numbering flag.
   */
  public void setPageNumbering(boolean enable) {
    outputPDF.trailer.catalog.setPageNumbering(enable);
  }

  /**
   * Defines page layout for the document.
   * If the value is incorrect, a warning message is generated
   * and the parameter is ignored.
   */
  public void setPageLayout(String code) {
    try {
      outputPDF.trailer.catalog.setPageLayout(code);
    } catch (PDFException e) {
    	errorHandler.warning(e.getMessage() + "; parameter ignored");
    }
  }

  /**
   * Specifies how PDF viewer application should display this PDF document.
   * If the value is incorrect, a warning message is generated
   * and the parameter is ignored.
   */
  public void setViewerSetting(String setting) {
    try {
      outputPDF.trailer.catalog.setViewerSetting(setting);
    } catch (PDFException e) {
    	errorHandler.warning(e.getMessage() + "; parameter ignored");
    }
  }

  /**
   * Specifies required minimum PDF version of generated document.
   * <BR> Default version number is 1.4. Version of PDF cannot be smaller than 1.3.
   * <BR> Can be called before <code>startDocument()</code> only.
   * 
   * @param version the version number in the form "major.minor"
   */
  public void setPDFVersion(String version) {
    int major = 0;
    int minor = 0;
    
    try {
      // A version with no dot makes substring(0, -1) throw; the catch then warns and leaves
      // pdfVersion at its current value.
      major = Integer.valueOf(version.substring(0, version.indexOf('.'))).intValue();
      minor = Integer.valueOf(version.substring(version.indexOf('.') + 1)).intValue();
    } catch (Exception e) {
      outputPDF.warning("Unrecognized PDF Version number: " + version + "; reverted to default value: " + DEFAULT_PDF_VERSION + ".");
      return;
    }
    
    // Any 1.x below 1.3 is raised to 1.3, e.g. "1.2" becomes "1.3"; versions with a major number
    // above 1 are not checked.
    if (major == 1 && minor < 3) {
      outputPDF.warning("Unsupported PDF Version: " + version + "; reverted to the lowest possible value: 1.3.");
      pdfVersion = "1.3";
      return;      
    }
    // The version is rebuilt from the parsed integers, so "1.03" is stored as "1.3" and "2.0"
    // passes through as "2.0".
    pdfVersion = String.valueOf(major).concat(".").concat(String.valueOf(minor));
 }

  public int getPDFVersion_major() {
  	int major;
    // pdfVersion always holds a "major.minor" form, because setPDFVersion stores only rebuilt or
    // fixed values.
    major = Integer.valueOf(pdfVersion.substring(0, pdfVersion.indexOf('.'))).intValue();
    return major;
  }

  public int getPDFVersion_minor() {
  	int minor;
    minor = Integer.valueOf(pdfVersion.substring(pdfVersion.indexOf('.') + 1)).intValue();
    return minor;
  }

  /**
   * Specifies required PDF/X conformance status of generated document.
   * <BR> Default value is "<code>none</code>"; therefore PDF/X
   * features will not be included in generated document.
   * 
   * <BR> Can be called before <code>startDocument()</code> only.
   * @param  conformance the conformance status
   * <BR>The <code>conformance</code> value can be one of the following:
   * <UL>
   * <LI> <code>none</code> : is the default, PDF/X features will not be included
   *                          in generated document.
   * <LI> <code>pdf-x-1a  </code> : PDF/X-1:2001 functionality level
   * <LI> <code>pdf-x-3   </code> : PDF/X-3:2001 functionality level.
   * </UL>
   */
  public void setPDFXConformanceStatus(String conformance) {
    if ("pdf-x-1a".equals(conformance)) {
      pdfxConformanceStatus = "PDF/X-1a";
    } else if ("pdf-x-3".equals(conformance)) {
      pdfxConformanceStatus = "PDF/X-3";
    } else if ("none".equals(conformance)) {
      pdfxConformanceStatus = "none";
    } else {
      pdfxConformanceStatus = "none";
      outputPDF.warning("Unsupported PDF/X version: " + conformance + "; reverted to default PDF/X status: " + pdfxConformanceStatus + ".");
    }
  }

  public String getPDFXConformanceStatus() {
    return pdfxConformanceStatus;
  }

  public boolean hasPDFX() {
    return "PDF/X-1a".equals(pdfxConformanceStatus) || "PDF/X-3".equals(pdfxConformanceStatus);
  }

  /**
   * Specifies required PDF/A conformance status of generated document.
   * <BR> Default value is "<code>none</code>";
   * <BR> Can be called before <code>startDocument()</code> only.
   * @param  conformance the conformance status
   * <BR>The <code>conformance</code> value can be one of the following:
   * <UL>
   * <LI> <code>none        </code> : is the default, PDF/A features will not be included
   *                                  in generated document.
   * <LI> <code>pdf-a-1a    </code> : PDF/A-1 level A conformance
   * <LI> <code>pdf-a-1b    </code> : PDF/A-1 level B conformance.
   * </UL>
   */
  public void setPDFAConformanceStatus(String conformance) {
    if ("pdf-a-1a".equals(conformance)) {
      pdfaConformanceStatus = "PDF/A-1a";
    } else if ("pdf-a-1b".equals(conformance)) {
      pdfaConformanceStatus = "PDF/A-1b";
    } else if ("none".equals(conformance)) {
      pdfaConformanceStatus = "none";
    } else {
      pdfaConformanceStatus = "none";
      outputPDF.warning("Unsupported PDF/A version: " + conformance + "; reverted to default PDF/A status: " + pdfaConformanceStatus + ".");
    }
  }

  public String getPDFAConformanceStatus() {
    return pdfaConformanceStatus;
  }

  public boolean hasPDFA() {
    return "PDF/A-1a".equals(pdfaConformanceStatus) || "PDF/A-1b".equals(pdfaConformanceStatus);
  }

  /**
   * Sets whether tagged PDF should be generated.
   * <BR> By default, tagged PDF is not generated.
   * <BR> Can be called before <code>startDocument()</code> only.
   */
	public void setTaggedPDF(boolean enable) {

		taggedPDF = enable;

		if (taggedPDF) {

			// This check reads the current version, so setPDFVersion should be called before
			// setTaggedPDF.
			if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) outputPDF.warning("PDF version " + pdfVersion
			   + " does not support Tagged PDF; PDF 1.4 will be generated.");

      // Each call with true allocates a new structure tree root object and makes it the current
      // element, so top-level elements attach to it.
      outputPDF.trailer.catalog.structTreeRoot = new StructTreeRoot(new IndirectObject(outputPDF.lastObjectNumber++));
			currentStructElem = outputPDF.trailer.catalog.structTreeRoot;

		}

	 }

  /**
   * Sets the default language for the document.
   *
   * @param language a language code specified
   *
   */
  public void setLanguage(String language) {
  	outputPDF.trailer.catalog.setLanguage(language);
  }

  /**
   * Sets page boundary entry for the current page,
   * or for the whole document if no page is being created.
   *
   * @param name a boundary entry name
   * @param value a boundary entry value
   */
  public void setPageBoundaryEntry(String name, Object value) {
    currentPageBoundaries.put(name,value);
  }

  /**
   * Sets paper mark for the current page,
   * or for the whole document if no page is being created.
   *
   * @param bleed1 SVG file with bleed mark
   */
	public void setPrinterMarkEntry(String bleed1) {
		currentPrinterMarks.append(bleed1);
	}

  /**
   * Creates instance of PDFDocument.
   * 
   */
  protected PDFDocument(String output) throws IOException, FontConfigurationException {
		this(output, new URLCache(), new DefaultErrorHandler());
  }

	private PDFDocument(String output, URLCache c, ErrorHandler e) throws IOException, FontConfigurationException {
		this(output, new FontCatalog(c, e), c, e);
	}

	private PDFDocument(String output, FontCatalog fc, URLCache c, ErrorHandler e) throws IOException {
		this(output, new ImageFactory(fc, c, e), fc, e);
	}

	protected PDFDocument(OutputStream output) throws IOException, FontConfigurationException {
		this(output, new URLCache(), new DefaultErrorHandler());
	}

	private PDFDocument(OutputStream output, URLCache c, ErrorHandler e) throws IOException, FontConfigurationException {
		this(output, new FontCatalog(c, e), c, e);
	}

	private PDFDocument(OutputStream stream, FontCatalog fc, URLCache c, ErrorHandler e
	                   ) throws IOException {
		this(stream, new ImageFactory(fc, c, e), fc, e);
	}
	
  /**
   * Creates instance of PDFDocument.
   * 
   */
  public PDFDocument(String output, ImageFactory imageFactory, FontCatalog fontCatalog, ErrorHandler errorHandler) throws IOException {
		this(new FileOutputStream(output), imageFactory, fontCatalog, errorHandler);
	}  

  public PDFDocument(OutputStream output, ImageFactory imageFactory, FontCatalog fontCatalog, ErrorHandler errorHandler) throws IOException {

    //
    // Initialize the (numbers) of root objects.
    //
  	this.fontCatalog = fontCatalog;
  	this.imageFactory = imageFactory;
  	this.errorHandler = errorHandler;
    outputPDF = new PDFOutputStream(output, this);
    outputPDF.lastObjectNumber = 1;
    initializationFinished = false;
    printText = true;
    printMarkedContent = false;

    // Initialize the trailer
    outputPDF.trailer = new PDFTrailer();
    // Numbering starts at 1: catalog 1, pages 2, metadata 3, info 4; the next free number is 5.
    outputPDF.trailer.catalog = new Catalog(new IndirectObject(outputPDF.lastObjectNumber++));
    outputPDF.trailer.catalog.pages = new Pages(new IndirectObject(outputPDF.lastObjectNumber++));
    outputPDF.trailer.catalog.metadata = new XMPInfo(new IndirectObject(outputPDF.lastObjectNumber++));
    outputPDF.trailer.info = new Info(new IndirectObject(outputPDF.lastObjectNumber++));

    links = new Links();
    fonts = new Fonts();
    images = new Images();
    spotColors = new SpotColors();
    gStates = new ExtGStates();
    outputintents = new OutputIntents();
    structelems = new StructElements();

    outputPDF.compression=true;
    
    firstPage = null;
    currentPage = null;
    currentImage = null;
    currentStructElem = null;

    // Before the first page, boundary and printer-mark setters fill the document-level tables.
    currentPageBoundaries = this.pageboundaries;
    currentPrinterMarks = this.printermarks;

    // PDFU28 reads fontCatalog in its constructor, so it has to be created after that field is
    // assigned.
    u28 = new PDFU28();
  }

  /**
   * Begins a new document.
   *
   */
  public void startDocument() {

    if (!initializationFinished) {
      if (outputPDF.dump != null)
        outputPDF.dump.println("<pdf" + 
            " compression=\"" + outputPDF.compression + "\"" + 
            "linearization=\"" + outputPDF.getLinearize() + "\"" + 
            "encryption=\"" + outputPDF.getUseEncryption() + "\"" + 
            "" +
            "/>");


      // PDF/X caps the version at 1.3. Since setPDFVersion never stores anything below 1.3, PDF/X
      // output always ends at exactly 1.3.
      if (hasPDFX() && (getPDFVersion_major() != 1 || getPDFVersion_minor() > 3)) {
        outputPDF.warning("PDF Version " + pdfVersion + " is not allowed in " + pdfxConformanceStatus + "; reverted to maximum possible value: " + "1.3.");
        pdfVersion = "1.3";
      }

      if (hasPDFA()) {
      // PDF/A caps the version at 1.4; a 1.3 already forced by PDF/X passes this check unchanged.
      if (getPDFVersion_major() != 1 || getPDFVersion_minor() > 4) {
        outputPDF.warning("PDF Version " + pdfVersion + " is not allowed in " + pdfaConformanceStatus + "; reverted to maximum possible value: " + "1.4.");
        pdfVersion = "1.4";
      }

        // PDF/A-1a needs setTaggedPDF(true) to be called before startDocument; otherwise PDF/A is
        // dropped here.
        if ("PDF/A-1a".equals(getPDFAConformanceStatus()) && !taggedPDF) {
          outputPDF.error("PDF/A-1a documents must be tagged; PDF/A status reverted to 'none'.");
          pdfaConformanceStatus = "none";
        }
      }

      // The header is written only here, so version and conformance settings made after
      // startDocument do not change it.
      outputPDF.println("%PDF-" + pdfVersion);
      // The second comment line holds four characters above 127, the usual marker that the file
      // contains binary data.
      outputPDF.println("%\u00e2\u00e3\u00cf\u00d3");
      // This guards against a second start; endDocument clears it again.
      initializationFinished = true;
    } else {
      errorHandler.error("Document already started!");
    }
  }

  /** 
   * Sets temporary directory
   * @param tmpdir Temporary directory or null if no temporary directory is given
   */
  public void setTMPDIR(File tmpdir) {
    if (tmpdir != null) {
      if (!tmpdir.exists()) {
        errorHandler.error("Directory " + tmpdir + " does not exist; disk caching in PDF generator disabled.");
        tmpdir = null;
      } else if (!tmpdir.isDirectory()) {
        errorHandler.error("File " + tmpdir + " is not a directory;"
                                   + " disk caching in PDF generator disabled.");
        tmpdir = null;
      } else if (!tmpdir.canWrite()) {
        errorHandler.error("Directory " + tmpdir + " is not writable;"
                                   + " disk caching in PDF generator disabled.");
        tmpdir = null;
      }
    }
    // Any failed check sets tmpdir to null, which turns disk caching off.
    outputPDF.tmpdir = tmpdir;
    outputPDF.USE_TEMP_FILE = (tmpdir != null);
  }

  /**
   * Switches compression for all subsequently created streams on/off.
   * <BR> Can only be called before <code>startDocument()</code>.
   *
   * @param compressed if <code>true</code>, compression is enabled;
   *                   if <code>false</code>, compression is not used.
   *                   By default, <code>compressed</code> is <code>true</code>.
   */
  public void setCompression(boolean compressed) {
    outputPDF.compression = compressed;
  }

  /**
   * Switches linearization on/off.
   * <BR> Can only be called before <code>startDocument()</code>.
   *
   * @param linearize if <code>true</code>, linearization is enabled;
   *                  if <code>false</code>, linearization is disabled.
   */
  public void setLinearize(boolean linearize) {
    outputPDF.setLinearize(linearize);
  }
  
  /**
   * Sets whether annotations are encoded in Unicode.
   * 
   */
  public void setUnicodeAnnotations(boolean value) {
  	outputPDF.unicodeAnnotations = value;
  }

  /**
   * Sets if unused destinations should be dropped.
   * If this option is set, only used named destinations
   * are written to the document.
   */
  public void setDestinationTreatment(boolean flag) {
  	this.dropUnusedDestinations = flag;
  	// Switching this on or off discards stored destinations. It must be set before any destination
  	// is added or marked, because markDestination uses usedDestinations whenever the flag is on.
  	if (flag) {
  		destStorage = new Hashtable();
  		usedDestinations = new Hashtable();
  	} else {
  		destStorage = new Hashtable();
  		usedDestinations = null;
  	}
  }

  /**
   * Enables encryption filters for the all subsequently created streams.
   * <P>
   *
   * @param userPassword    user password, this password is required to open
   *                        this PDF file.
   * @param ownerPassword   owner password, this password is required to change
   *                        file permissions.
   * @param permissions     permissions granted to user when file is opened
   *                        with user password.
   */
  public void setEncryption(String userPassword,
                 String ownerPassword,
                 int permissions) {
    outputPDF.setUseEncryption(userPassword, ownerPassword, permissions);
  }  

  /**
   * Sets information string for the PDF document.
   * <P>
   * @param attr            keyword for info string
   * @param data            value for info string
   */
  public void setInfo(String attr, String data) {
    outputPDF.trailer.info.set(attr, data);
  }  

  /**
   * Begins a page.
   *
   * @param width           width of the page (in points)
   * @param height          height of the page (in points)
   * @param label           page label
   */
  public void beginPage(float width, float height, String label) {
    if (outputPDF.dump != null)
      outputPDF.dump.println("<page>");

    currentImage = null;

    currentPage = new Page(new IndirectObject(outputPDF.lastObjectNumber++), width, height, label);
    // The content stream takes the current number without incrementing it. The counter is then set
    // from the object beginStream returns, so any numbers the stream reserves are skipped, and the
    // resources get the next free one.
    currentPage.addContentID(new IndirectObject(outputPDF.lastObjectNumber));
    outputPDF.lastObjectNumber = outputPDF.beginStream(new IndirectObject(outputPDF.lastObjectNumber)).num;
    currentPage.addResources(new IndirectObject(outputPDF.lastObjectNumber++));
    
    if (firstPage == null) {
    	firstPage = currentPage;
    }
    
    // From here until endPage, setPageBoundaryEntry and setPrinterMarkEntry apply to this page
    // only.
    currentPageBoundaries = currentPage.pageboundaries;
    currentPrinterMarks = currentPage.printermarks;

		// Document-level entries for these four keys are copied into the page table at page start;
		// page-level calls made afterwards override them for this page only.
		if (pageboundaries.containsKey("CROP_OFFSET")) {
			setPageBoundaryEntry("CROP_OFFSET", (float[])pageboundaries.get("CROP_OFFSET"));
		}
		if (pageboundaries.containsKey("BLEED")) {
			setPageBoundaryEntry("BLEED", (float[])pageboundaries.get("BLEED"));
		}
		if (pageboundaries.containsKey("CROP_MARK_WIDTH")) {
			setPageBoundaryEntry("CROP_MARK_WIDTH", (String)pageboundaries.get("CROP_MARK_WIDTH"));
		}
		if (pageboundaries.containsKey("BLEED_MARK_WIDTH")) {
			setPageBoundaryEntry("BLEED_MARK_WIDTH", (String)pageboundaries.get("BLEED_MARK_WIDTH"));
		}

		if (taggedPDF) {
			outputPDF.trailer.catalog.structTreeRoot.addNextParentTreeNode();
			// parentTreeNextKey - 1 is the key just allocated by addNextParentTreeNode, so the two
			// calls must stay in this order.
			currentPage.setStructParents(outputPDF.trailer.catalog.structTreeRoot.parentTreeNextKey - 1);
		}

  }

  /**
   * Ends a page.
   *
   */
  public void endPage() {

		// This pops one graphics state before the margins are drawn, so the page content must hold
		// one more q than Q at this point or the stream ends unbalanced.
		restore();

		// Both arrays are indexed [0] left, [1] bottom, [2] right, [3] top, and each value extends
		// outward from the page edge.
		float[] bleeds = currentPage.getBleeds();
		float[] off = currentPage.getCropOffsets(); 
		float crop_width = currentPage.getCropMarkWidth();
		float bleed_width = currentPage.getBleedMarkWidth();

		// This save is balanced by the restore after the printer-mark loop, so the clip set below
		// ends with the page.
		save();

		// Clipping path: region bounded by the crop offsets
		outputPDF.println(pdf_float(-off[0]) + " " + pdf_float(-off[1]) + " m");
		outputPDF.println(pdf_float(-off[0]) + " " + pdf_float(currentPage.height + off[3]) + " l");
		outputPDF.println(pdf_float(currentPage.width + off[2]) + " " + pdf_float(currentPage.height + off[3]) + " l"); 
		outputPDF.println(pdf_float(currentPage.width + off[2]) + " " + pdf_float(-off[1]) + " l");
		outputPDF.println("h"); 

		// Clipping path: region bounded by the bleeds
		outputPDF.println(pdf_float(-bleeds[0]) + " " + pdf_float(-bleeds[1]) + " m");
		outputPDF.println(pdf_float(currentPage.width + bleeds[2]) + " " + pdf_float(-bleeds[1]) + " l");
		outputPDF.println(pdf_float(currentPage.width + bleeds[2]) + " " + pdf_float(currentPage.height + bleeds[3]) + " l"); 
		outputPDF.println(pdf_float(-bleeds[0]) + " " + pdf_float(currentPage.height + bleeds[3]) + " l");
		outputPDF.println("h");

		// The two subpaths above run in opposite directions: the crop-offset box runs clockwise
		// and the bleed box counterclockwise. Under the nonzero winding rule of W, the clip
		// therefore keeps only the band between them, and marks never paint inside the bleed box.
		// For a 595 x 842 page with offsets of 20 and bleeds of 3 on every side, the band runs
		// from x -20 to 615 on the outside and from x -3 to 598 on the inside; "n" ends the path
		// without painting it.
		outputPDF.println("W n");

		/*
		 * Draws crop and bleed marks.
		 */
		if (crop_width != 0 || bleed_width != 0) {

			// Crop marks are drawn with zero bleeds, so they start at the page corners; bleed
			// marks start at the bleed corners. Both run out to the crop-offset edge.
			if (crop_width != 0) {
				drawMarks(off, new float[] {0,0,0,0}, crop_width, currentPage.width, currentPage.height);
			}
			
			if (bleed_width != 0) {
				drawMarks(off, bleeds, bleed_width, currentPage.width, currentPage.height);
			} 
		
		}

		/*
		 * Treats marks defined by <code>setPrinterMarkEntry</code>.
		 * All paper marks and crop marks are artifacts.
		 */
	 
		// If any paper mark specified for current page, draw it instead.
		Enumeration enumeration = printermarks.elements();
		// Page-level marks replace the document-level list entirely; the two lists are never
		// merged.
		if (!currentPage.printermarks.isEmpty()) {
			enumeration = currentPage.printermarks.elements();		
		}

		while (enumeration.hasMoreElements()) {

			String oneuri = (String) enumeration.nextElement();

			XMLReader parser = null;
			try {
				parser = XMLReaderFactory.createXMLReader();
			} catch (SAXException err) {
				outputPDF.error("Cannot create XML reader: " + err.getMessage());
				// A failure for one mark skips only that mark; the remaining marks are still
				// processed.
				continue;
			}
			
			StringWriter sw = new StringWriter();
			OutputStream so = new Base64OutputStream(sw);
			try {
				// For a 595 pt page with 20 pt offsets on both sides this gives "635pt". The
				// wrapping SVG root covers the whole crop-offset area.
				String width = pdf_float(currentPage.width + off[0] + off[2]) + "pt";
				String height = pdf_float(currentPage.height + off[1] + off[3]) + "pt";
				ContentHandler ser = new ImageSizeSetterHandler(new Serializer(so), width, height);
				parser.setContentHandler(ser);
			} catch (IOException err) {
				outputPDF.error("Cannot constructs serializer from an output stream: "			  	 	  	
			  	 	  	+ err.getMessage());
				continue;
			}
			// The data-URL prefix has to precede the Base64 text in sw.
			sw.write("data:image/svg+xml;base64,");

			try {				
  			parser.parse(oneuri);
 				// Closing so flushes the last partial Base64 group before sw is read.
 				so.close();
 				sw.close();
			} catch (java.io.IOException err) {
				outputPDF.warning("Invalid URL or non-existent file: " + oneuri + "; setting ignored");
				continue;
			} catch (org.xml.sax.SAXException err) {
				outputPDF.error("Cannot parse a document: " + err.getMessage());
				continue;
			}


      String svgData = sw.toString();

			try {
				// The mark image is tagged as an artifact and wrapped in its own q/Q, so the
				// translation does not reach later marks.
				startArtifactMarkedContent("Page");
				save();
				// This moves the origin to the lower-left corner of the crop-offset box, matching
				// the SVG size computed above.
				transform(1, 0, 0, 1, -off[0], -off[1]);
				placeImage(new URLSpec(svgData), "image/svg+xml");
				restore();
				endArtifactMarkedContent();

			} catch (MalformedURLException e) {
				outputPDF.warning("Invalid URL or non-existent file: " + svgData);
			} catch (PDFExternalFileException e) {
				outputPDF.warning("Cannot insert image: " + e.getMessage());
			}
			
		}

		restore();
		// Closes any marked-content sequence still open before the content stream ends.
		endMarkedContent();

  	outputPDF.endStream();
    outputPDF.trailer.catalog.pages.addPage(currentPage);
    if (outputPDF.dump != null)
      outputPDF.dump.println("</page>");
    currentPage = null;
    // Once the page ends, boundary and printer-mark setters write to the document-level tables
    // again.
    currentPageBoundaries = pageboundaries;
    currentPrinterMarks = printermarks;

  }

  public void drawMarks(float[] off, float[] bleeds, float width, float pagewidth, float pageheight) {

		startArtifactMarkedContent("Page");
		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(-bleeds[0], -bleeds[1]);
		lineTo(-off[0], -bleeds[1]);
		stroke();
		restore();

		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(-bleeds[0], -bleeds[1]);
		lineTo(-bleeds[0], -off[1]);
		stroke();
		restore();

   		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(-bleeds[0], pageheight + bleeds[3]);
		lineTo(-off[0], pageheight + bleeds[3]);
		stroke();
		restore();

		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(-bleeds[0], pageheight + bleeds[3]);
		lineTo(-bleeds[0], pageheight + off[3]);
		stroke();
		restore();

		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(pagewidth + bleeds[2], pageheight + bleeds[3]);
		lineTo(pagewidth + off[2], pageheight + bleeds[3]);
		stroke();
		restore();

		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(pagewidth + bleeds[2], pageheight + bleeds[3]);
		lineTo(pagewidth + bleeds[2], pageheight + off[3]);
		stroke();
		restore();

		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(pagewidth + bleeds[2], -bleeds[1]);
		lineTo(pagewidth + off[2], -bleeds[1]);
		stroke();
		restore();

		save();
		setCMYKColor(0, 0, 0, 1);
		setLineWidth(width);
		moveTo(pagewidth + bleeds[2], -bleeds[1]);
		lineTo(pagewidth + bleeds[2], -off[1]);
		stroke();
		restore();

		endArtifactMarkedContent();

	 }

  /**
   * Closes a document.
   *
   */
  public void endDocument() {

	// A count of -1 causes a single 100 x 100 point page labelled "1" to be written, which also
	// makes firstPage non-null for the open-action fallback below.
	if (outputPDF.trailer.catalog.pages.getPagesCount() == -1) {
		beginPage(100,100, "1");
		endPage();
	}

    // PDF/X is reverted before the GTS info keys are set, so a reverted document carries none of
    // them.
    if (hasPDFX() && outputintents.getOutputIntentsCount() == 0) {
      outputPDF.error("Output color profile must be present in " + pdfxConformanceStatus + "; PDF/X status reverted to 'none'.");
      pdfxConformanceStatus = "none";
    }

  	if ("PDF/X-1a".equals(pdfxConformanceStatus)) {
  		setInfo("GTS_PDFXVersion", "PDF/X-1:2001");
  		setInfo("GTS_PDFXConformance", "PDF/X-1a:2001");
  	}
  
  	if ("PDF/X-3".equals(pdfxConformanceStatus)) {
  		setInfo("GTS_PDFXVersion", "PDF/X-3:2001");
  	}

  	if (hasPDFA() && outputintents.getOutputIntentsCount() == 0) {
  		outputPDF.error("Output color profile must be present in " + pdfaConformanceStatus +
  			"; PDF/A status reverted to 'none'.");
  		pdfaConformanceStatus = "none";
  	}

    // Info is written after the GTS keys are added; the metadata fields are filled from the info
    // fields only after this point.
    outputPDF.trailer.info.write(outputPDF);

		// Fill the metadata object with values from the document info. 
		outputPDF.trailer.catalog.metadata.setKeywords(outputPDF.trailer.info.Keywords);
		outputPDF.trailer.catalog.metadata.setSubject(outputPDF.trailer.info.Subject);
		outputPDF.trailer.catalog.metadata.setTitle(outputPDF.trailer.info.Title);
		outputPDF.trailer.catalog.metadata.setCreator(outputPDF.trailer.info.Creator);
		outputPDF.trailer.catalog.metadata.setAuthor(outputPDF.trailer.info.Author);
		outputPDF.trailer.catalog.metadata.setProducer(outputPDF.trailer.info.Producer);
		outputPDF.trailer.catalog.metadata.setModDate(outputPDF.trailer.info.ca);
		outputPDF.trailer.catalog.metadata.setCreationDate(outputPDF.trailer.info.ca);		

    if (outputPDF.dump != null) outputPDF.dump.println("<writeimages>");
    images.write(outputPDF);
    if (outputPDF.dump != null) outputPDF.dump.println("</writeimages>");

    if (outputPDF.dump != null) outputPDF.dump.println("<writefonts>");
    if (u28.fontStateTable != null) {
      fonts.write(outputPDF, u28.fontStateTable);
    } else {
      fonts.write(outputPDF);
    }
    if (outputPDF.dump != null) outputPDF.dump.println("</writefonts>");

    if (outputPDF.dump != null) outputPDF.dump.println("<writespotcolors>");
    spotColors.write(outputPDF);
    if (outputPDF.dump != null) outputPDF.dump.println("</writespotcolors>");

    if (outputPDF.dump != null) outputPDF.dump.println("<writeextgstates>");
    gStates.write(outputPDF);
    if (outputPDF.dump != null) outputPDF.dump.println("</writeextgstates>");

    if (outputPDF.dump != null) outputPDF.dump.println("<writelinks>");
    links.write(outputPDF, outputPDF.trailer.catalog.pages);
    if (outputPDF.dump != null) outputPDF.dump.println("</writelinks>");

    if (outputPDF.dump != null) outputPDF.dump.println("<writeoutputintents>");
    outputintents.write(outputPDF);
    if (outputPDF.dump != null) outputPDF.dump.println("</writeoutputintents>");

    // Only destinations that were both stored and marked as used get written; a marked id with no
    // stored record is skipped. This must run before the catalog and names are written, because
    // addNamedDestination may create the Names and dests objects.
    if (dropUnusedDestinations) {
    	for (Enumeration e = usedDestinations.keys(); e.hasMoreElements(); ) {
    		String id = (String) e.nextElement();
    		NamedDestRecord d = (NamedDestRecord) destStorage.get(id);
    		if (d != null) {
    			addNamedDestination(id, d.x, d.y, d.page);
    		}
    	}
    }

    NamedDestRecord d = null;
    if (initialDestination != null) {
    	d = (NamedDestRecord) destStorage.get(initialDestination);
    	if (d == null) {
        errorHandler.warning("Initial destination '" + initialDestination + "'"
            +                " not found; parameter ignored");    		
    	}
    }
    if (d != null || initialZoom != null) {
	  	// With only a zoom given, the open action targets x 0, y = page height on the first page,
	  	// which is its top-left corner in PDF coordinates.
	  	if (d == null) {
	  		d = new NamedDestRecord(firstPage.getID(),0,firstPage.height);
	  	}
      try {
        outputPDF.trailer.catalog.setOpenAction(d.page, d.x, d.y, initialZoom);
      } catch (PDFException e) {
        errorHandler.warning(e.getMessage() + "; parameter ignored");
      }
    }

    // MarkInfo has to be set before the catalog is written below.
    outputPDF.trailer.catalog.setMarkInfo((taggedPDF) ? "true" : "none");

    // Outlines are finished against the complete page tree, which writing the catalog releases.
    if (outputPDF.trailer.catalog.outlines != null)
      outputPDF.trailer.catalog.outlines.finish(outputPDF.trailer.catalog.pages);

    outputPDF.trailer.catalog.write(outputPDF);

    if (outputPDF.trailer.catalog.outlines != null) {
      if (outputPDF.dump != null) outputPDF.dump.println("<writeoutlines>");
      outputPDF.trailer.catalog.outlines.write(outputPDF);
      if (outputPDF.dump != null) 
        outputPDF.dump.println("</writeoutlines>");
    }
    if (outputPDF.trailer.catalog.names != null) {
      if (outputPDF.dump != null) 
        outputPDF.dump.println("<writenames>");
      outputPDF.trailer.catalog.names.write(outputPDF);
      if (outputPDF.dump != null) 
        outputPDF.dump.println("</writenames>");
    }

    if (taggedPDF) {

      outputPDF.trailer.catalog.structTreeRoot.write(outputPDF);

    }

    if (outputPDF.dump != null) outputPDF.dump.println("<writetail>");
    printTail();
    if (outputPDF.dump != null) outputPDF.dump.println("</writetail>");

    outputPDF.finish();

    initializationFinished = false;
    if (outputPDF.dump != null) outputPDF.dump.println("</pdf>");

    // The destination tables are released, but dropUnusedDestinations itself stays set.
    destStorage = null;
    usedDestinations = null;
    
  }
  
	
	// Affine transformations
	////////////////////////////////////////////////////////////

	/**
	 * Applies transformation to graphics state.
	 * This method always ends text state.
	 */
	public void transform(float a, float b, float c, float d, float e, float f) {
		outputPDF.endText();
		outputPDF.println(""
			+pdf_float(a)+" "+pdf_float(b)+" "
			+pdf_float(c)+" "+pdf_float(d)+" "
			+pdf_float(e)+" "+pdf_float(f)+" "+"cm");
	}

	/**
	 * Applies scaling to graphics state.
	 * This method always ends text state.
	 */
	public void scale(float sx, float sy) {
		transform(sx, 0, 0, sy, 0, 0);
	}

	/**
	 * Applies rotation to graphics state.
	 * Counterclockwise rotation is presumed.
	 * This method always ends text state.
	 */
	public void rotate(float angle) {
		// Zero emits nothing and, unlike the other transforms, does not end the text object.
		if (angle == 0) {
			return;	
		}
		float sin;
		float cos;
		// Right angles use exact values, so no rounding residue such as 6e-17 ends up in the
		// matrix.
		if (angle == 90) {
			sin = 1;
			cos = 0;
		} else if (angle == 180) {
			sin = 0;
			cos = -1;
		} else if (angle == 270) {
			sin = -1;
			cos = 0;
		} else {
			double rad = angle * Math.PI / 180;
			cos = (float) Math.cos(rad);		
			sin = (float) Math.sin(rad);		
		}
		transform(cos, sin, -sin, cos, 0, 0);
	}

	/**
	 * Applies translation to graphics state.
	 * This method always ends text state.
	 */
	public void translate(float tx, float ty) {
		transform(1, 0, 0, 1, tx, ty);
	}


	// Path painting operators
	////////////////////////////////////////////////////////////

	public void moveTo(float x, float y) {
		outputPDF.endText();
		outputPDF.println(pdf_float(x) + " " + pdf_float(y) + " m");
	}

	public void lineTo(float x, float y) {
		outputPDF.endText();
		outputPDF.println(pdf_float(x) + " " + pdf_float(y) + " l");
	}

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		outputPDF.endText();
		// When the second control point equals the end point, the shorter "y" operator describes
		// the same curve.
		if (x2 == x3 && y2 == y3) {
			outputPDF.println(pdf_float(x1) + " " + pdf_float(y1) + " " + pdf_float(x3) + " " + pdf_float(y3) + " y");
		} else {
			outputPDF.println(pdf_float(x1) + " " + pdf_float(y1) + " " + pdf_float(x2) + " " + pdf_float(y2) + " " + pdf_float(x3) + " " + pdf_float(y3) + " c");
		}
	}

	public void rectangle(float x, float y, float width, float height) {
		outputPDF.endText();
		outputPDF.println(pdf_float(x) + " " + pdf_float(y) + " " + pdf_float(width) + " " + pdf_float(height) + " re");
	}
	

	// Text operators
	////////////////////////////////////////////////////////////

	/**
	 * Sets the font.
	 * Selected font is applied to all subsequent <code>show()</code>
	 * operations.
	 * This method does not perform U28 processing.
	 * @param fontdesc Font descriptor.
	 * @param fsize Font size in points.
	 * @see #show(String)
	 */
	public void setFont(FontDescriptor fontdesc, float fsize) {
		setFont(fontdesc, fsize, NONE );
	}

  /**
   * Sets the font with encoding.
   * Changes font and/or its encoding.
   * This method does not perform U28 processing. 
   * @param fontdesc Font descriptor.
   * @param fsize Font size in points.
   * @param fontencoding Font encoding.
   * @see #show(String)
   */
  public void setFont(FontDescriptor fontdesc, float fsize, int fontencoding) {
    fontSize = fsize;
    // A zero size is recorded but nothing is emitted; show and showXY then print nothing until a
    // non-zero size is set.
    if (fsize == 0) return;
    fontSlant = (float) fontdesc.record.extraSlantAngle;
    outputPDF.startText();
    String fontName = fonts.getPDFFontName(fontdesc, fontencoding);
    // A font object number is allocated only the first time a descriptor and encoding pair is
    // seen.
    if (fontName == null) {
      fonts.addFont(fontdesc, fontencoding, 
          new IndirectObject(outputPDF.lastObjectNumber++));
      fontName = fonts.getPDFFontName(fontdesc, fontencoding);
    }
    
    if (outputPDF.dump != null) outputPDF.dump.println("<font name=\""+fontName+"\"/>");
    outputPDF.println("/" + fontName + " " + pdf_float(fsize) + " Tf");

    // Resources go to the current page, or to the form being built between pages; with neither,
    // the font is only registered globally.
    if (currentPage != null) {
      currentPage.addFont(fontName, fonts.getFontOID(fontdesc, fontencoding));
      
    } else if (currentImage != null && currentImage.formResources != null) {
      currentImage.formResources.addFont("/"+fontName+" "+fonts.getFontOID(fontdesc, fontencoding).toStringR());
    }

		// A font that could not be embedded drops both PDF/X and PDF/A status.
		if (!fontdesc.forceEmbedSuccess) {
			if (hasPDFX()) {
				fontdesc.record.error("PDF/X status reverted to 'none'.");
				pdfxConformanceStatus = "none";
			}
			if (hasPDFA()) {
				fontdesc.record.error("PDF/A status reverted to 'none'.");
				pdfaConformanceStatus = "none";
			}
		}

  }
  
  public void resetFont() {
    u28.resetFont();
  }

	/**
	 * Scales the font.
	 */
	public void setHorzScale(float stretch) {
		// A non-positive stretch falls back to 1 after a warning.
		if (stretch <= 0f) {
		  errorHandler.warning("Wrong font stretch: " + stretch + "!");
			stretch = 1f;
		}
		hscale = stretch;
		newpos = true;
		// Tc and Tw are written divided by hscale because the text matrix is stretched by hscale,
		// so both are re-emitted when it changes. For example, cspace 1 with hscale 0.8 is written
		// as 1.25 Tc.
		if (cspace != 0f) resetCharSpacing();
		if (wspace != 0f) resetWordSpacing();
	}

	/**
	 * Sets the current output point.
	 * Current output point is redefined for all subsequent <code>show()</code>
	 * operations.
	 * This method does not perform U28 processing.
	 * @see #showXY(String, float, float, float)
	 */
	public void setTextPos(float x, float y) {
		text_x = x;
		text_y = y;
		newpos = true;
	}

	/**
	 * Sets the current Character spacing.
	 * Current Character spacing set by this method
	 * changes Character spacing for all subsequent
	 * <code>show()</code> operations.
	 */
	public void setCharSpacing(float spacing) {
		cspace = spacing;
		resetCharSpacing();
	}

	private void resetCharSpacing() {
		outputPDF.println(pdf_float(cspace/hscale) + " Tc");
	}

	/**
	 * Sets the current Word spacing.
	 * Current Word spacing set by this method
	 * changes Word spacing for all subsequent
	 * <code>show()</code> operations.
	 */
	public void setWordSpacing(float spacing) {
		wspace = spacing;
		resetWordSpacing();
	}

	public void resetWordSpacing() {
		outputPDF.println(pdf_float(wspace/hscale) + " Tw");
	}

	/**
	 * Changes font size and resets the font.
	 */
	public void setFontSize(float newsize) {
    fontSize = newsize;
    resetFont();
	}
	
	/**
	 * Draws text at the current output point.
	 * Text provided to this function is subject to U28 processing.
	 */
  public void processText(String text) throws IOException {
  	u28.processText(text);
  }
  
  /**
   * Selects font.
   * @param fontNames
   * @param style
   * @param lang
   * @param script
   */
  public void selectFont(String fontNames, int style, String lang, String script) {
	// The five-argument form is used only while PDF/X or PDF/A is active.
	if (hasPDFX() || hasPDFA()) {
		u28.selectFont(fontNames, style, lang, script, true);
	} else {
		u28.selectFont(fontNames, style, lang, script);
	}
  }
  
	/**
	 * Draws text at specified output point.
	 * @param text String to show.
	 * @param x Horizontal coordinate for the string output position.
	 * @param y Vertical coordinate for the string output position.
	 * @param hscale Horizontal stretch.
	 */

  public void showXY(String text, float x, float y, float hscale) {
		
		if (text == null || text.length() == 0) {
			return;		
		}

		if (fontSize == 0) {
			return;		
		}

		// The slant is in degrees; the constant is pi/180, and its tangent gives the shear. A
		// slant of 12 gives about 0.2126.
		outputPDF.setTextMatrix(hscale,(float)Math.tan(fontSlant*0.017453292519943295769236907684886),x,y);

		show(text);

	}

  /**
   * Draws text at current output point.
   * @param text String to show.
   */ 
	public void show(String text) {

		if (text == null || text.length() == 0) {
			return;		
		}

		if (fontSize == 0) {
			return;		
		}

		outputPDF.printString(text);
		outputPDF.println("Tj");

	}


	// Miscellaneous Graphics State Operations
	////////////////////////////////////////////////////////////

	public void save() {
		outputPDF.endText();
		outputPDF.println("q");
	}

	public void restore() {
		outputPDF.endText();
		outputPDF.println("Q");
	}

	/**
	 * Does nothing.
	 * @see #setDash(float, float, float)
	 */
  public void setBorderStyle(String style, float dashwidth) {
		
  }

	/**
	 * Sets the current line dash pattern for stroking operations.
	 * Negative lengths are ignored; zero lengths give a solid line.
	 * @param phase The dash phase: the number of units into the dash pattern 
	 *              at which the stroking begins.
	 * @param dashon Length of a dash.
	 * @param dashoff Length of a space between dashes.
	 */
  public void setDash(float phase, float dashon, float dashoff) {
		// Negative lengths leave the current pattern unchanged; two zeros give a solid line, but
		// only one zero still writes an array, e.g. [0 3].
		if (dashon < 0 || dashoff < 0) return;
		if (dashon == 0 && dashoff == 0) {
			outputPDF.println("[]"+" "+"0"+" d");
		} else {
			outputPDF.println("[" + pdf_float(dashon) + " " + pdf_float(dashoff) + "] " + pdf_float(phase) + " d");
		}
	}

	/**
	 * Sets the current line cap style for stroking operations.
	 * @param linecap Must be 0, 1 or 2; other values are ignored.
	 */
	public void setLineCap(int linecap) {
		if (linecap < 0 || linecap > 2) return;
		outputPDF.println("" + linecap + " J");
	}

	/**
	 * Sets the current line width for stroking operations.
	 * Non-positive widths are ignored.
	 * @param width Desired line width in points.
	 */
	public void setLineWidth(float width) {
		// A non-positive width leaves the inherited line width in effect.
		if (width <= 0) return;
		outputPDF.println(pdf_float(width) + " w");
	}

  /**
   * Inserts an image into a PDF document.
   *
   * @param location the location of a file to be placed (as URL).
   *
   * @param type a MIME type of an image to be inserted into a file.
   */

  public void placeImage(URLSpec location, String type) {
	  
	    try {
	      placeImage(imageFactory.makeImage(location, type));
	    } catch (IOException e) {
	      errorHandler.exception("Failed to read image file", e);
      } catch (ImageFormatException e) {
        errorHandler.exception("Cannot parse image file", e);
      } catch (UnregisteredMIMETypeException e) {
        errorHandler.error("Unknown MIME type: " + type);
	    }

  }


  void placeImage(Image oneImage) {

    if (outputPDF.dump != null)
      outputPDF.dump.println("<placeimage src=\""+oneImage.source+"\" type=\""+
          oneImage.mimetype+"\"/>");

    PDFImage anImage;
    
    /*
     * Add image to the list of images
     */
    String imgName = images.getPDFImageName(oneImage);
    // An image object is allocated only the first time that image is placed.
    if (imgName == null) {
      images.addImage(new IndirectObject(outputPDF.lastObjectNumber++), oneImage, outputPDF, hasPDFX());
      imgName = images.getPDFImageName(oneImage);
    }
    anImage = images.getImageDesc(oneImage);
    	  
	  // A failed colour-space check drops PDF/X only; PDF/A status is unaffected here.
	  if (!anImage.checkColorSpaceSuccess) {
		  pdfxConformanceStatus = "none";
	  }
    
    save();
    
    // These resets happen inside q/Q, so text spacing returns to its previous values after the
    // image.
    outputPDF.println("0 Tw 0 Tc");
    // Bitmap and EPS images are scaled to their size by this cm; other types are drawn without
    // extra scaling.
    if (oneImage instanceof BitmapImage || oneImage instanceof EPSImage) {
      outputPDF.println("" + pdf_float((float)anImage.getWidth())+" 0 0 "+pdf_float((float)anImage.getHeight())+" 0 0 "+" cm");
    }
    outputPDF.println("/" + imgName + " Do");

    restore();

    if (currentPage != null) {
      currentPage.addImage(imgName, images.getImageOID(oneImage));
    } else if (currentImage != null && currentImage.formResources != null) {
      currentImage.formResources.addImage("/"+imgName+" "+images.getImageOID(oneImage).toStringR());
    }

  }
	
	// Color operators
	////////////////////////////////////////////////////////////

	/**
	 * Sets current CMYK color for both stroking and nonstroking operations.
	 */
	public void setCMYKColor(float c, float m, float y, float k) {
		setCMYKColorFill(c,m,y,k);
		setCMYKColorStroke(c,m,y,k);
	}
	
	public void setCMYKColorFill(float c, float m, float y, float k) {
		outputPDF.println(pdf_float(c) + " " + pdf_float(m) + " " + pdf_float(y) + " " + pdf_float(k) + " k");
	}
	public void setCMYKColorStroke(float c, float m, float y, float k) {
		outputPDF.println(pdf_float(c) + " " + pdf_float(m) + " " + pdf_float(y) + " " + pdf_float(k) + " K");
	}

  public void setRGBColor(float red, float green, float blue) {
    setRGBColorFill(red,green,blue);
    setRGBColorStroke(red,green,blue);
  }
  
	/**
	 * Sets current color for nonstroking (text/fill) operations.
	 * In PDF/X documents the color is converted to CMYK.
	 */
	public void setRGBColorFill(float red, float green, float blue) {
		if (hasPDFX()) {
			float _c = 1f - red;
			float _m = 1f - green;
			float _y = 1f - blue;
			// Black is the smallest of the three complements and the rest is scaled up. For
			// example, r 0.2, g 0.4, b 0.6 gives c 0.667, m 0.333, y 0, k 0.4.
			float _k = 1f;
			if (_c < _k) _k = _c;
			if (_m < _k) _k = _m;
			if (_y < _k) _k = _y;
			// Pure black (k 1) would divide by zero, so the colour components are set to 0
			// instead.
			if (_k != 1f) {
				_c = (_c - _k) / (1f - _k);
				_m = (_m - _k) / (1f - _k);
				_y = (_y - _k) / (1f - _k);
			} else {
				_c = 0f;
				_m = 0f;
				_y = 0f;
      } 
			setCMYKColorFill(_c, _m, _y, _k);
			// The warning flag is shared by fill and stroke, so the conversion is reported once
			// per document.
			if (!forcedCMYKColorWarning)
				outputPDF.warning("RGB colors are not allowed in " + pdfxConformanceStatus + "; RGB color converted to CMYK");
			forcedCMYKColorWarning = true;
		} else {
			outputPDF.println(pdf_float(red) + " " + pdf_float(green) + " " + pdf_float(blue) + " rg");
		}
	}

	/**
	 * Sets current color for stroking operations.
	 * In PDF/X documents the color is converted to CMYK.
	 */
	public void setRGBColorStroke(float red, float green, float blue) {
		if (hasPDFX()) {
			float _c = 1f - red;
			float _m = 1f - green;
			float _y = 1f - blue;
			float _k = 1f;
			if (_c < _k) _k = _c;
			if (_m < _k) _k = _m;
			if (_y < _k) _k = _y;
			if (_k != 1f) {
				_c = (_c - _k) / (1f - _k);
				_m = (_m - _k) / (1f - _k);
				_y = (_y - _k) / (1f - _k);
			} else {
				_c = 0f;
				_m = 0f;
				_y = 0f;
      }
			setCMYKColorStroke(_c, _m, _y, _k);
			if (!forcedCMYKColorWarning)
				outputPDF.warning("RGB colors are not allowed in " + pdfxConformanceStatus + "; RGB color converted to CMYK");
			forcedCMYKColorWarning = true;
		} else {
			outputPDF.println(pdf_float(red) + " " + pdf_float(green) + " " + pdf_float(blue) + " RG");
		}
	}

	public void setGray(float gray) {
    setGrayStroke(gray);
    setGrayFill(gray);
  }

	/**
	 * Sets current gray level for nonstroking (text/fill) operations.
	 * Gray level 0.0 corresponds to black, 1.0 to white.
	 */
	void setGrayFill(float gray) {
    
		outputPDF.println(pdf_float(gray) + " g");
	}

	/**
	 * Sets current gray level for stroking operations.
	 * Gray level 0.0 corresponds to black, 1.0 to white.
	 */
	void setGrayStroke(float gray) {
    
		outputPDF.println(pdf_float(gray) + " G");
	}

	/**
	 * Sets current spot color.
	 * @param cvec - pure color components for the spot color.
	 *               That is, luminances corresponding to the color -- without tint transformation function applied.
	 */
	public void setSpotColor(float tint, String SpotColorName, float[] cvec) {
		setSpotColorFill(tint,SpotColorName,cvec);
		setSpotColorStroke(tint,SpotColorName,cvec);
	}

	/**
	 * Sets nonstroking (text/fill) spot color.
	 * @param cvec - pure color components for the spot color.
	 *               That is, luminances corresponding to the color -- without tint transformation function applied.
	 */
	public void setSpotColorFill(float tint, String SpotColorName, float[] cvec) {

		addSpotColor(tint,SpotColorName,cvec);
		if (outputPDF.dump != null) outputPDF.dump.println("<spot color name=\""+spotColors.getPDFSpotColorName(SpotColorName,cvec)+"\"/>");
		outputPDF.println("/" + spotColors.getPDFSpotColorName(SpotColorName,cvec) + " cs " + pdf_float(tint) + " scn");

	}

	/**
	 * Sets spot color for stroking operations.
	 * @param cvec - pure color components for the spot color.
	 *               That is, luminances corresponding to the color -- without tint transformation function applied.
	 */
	public void setSpotColorStroke(float tint, String SpotColorName, float[] cvec) {

		addSpotColor(tint,SpotColorName,cvec);
		if (outputPDF.dump != null) outputPDF.dump.println("<spot color name=\""+spotColors.getPDFSpotColorName(SpotColorName,cvec)+"\"/>");
		outputPDF.println("/" + spotColors.getPDFSpotColorName(SpotColorName,cvec) + " CS " + pdf_float(tint) + " SCN");

	}

	/**
	 * Registers a spot color without selecting it.
	 * @param cvec - pure color components for the spot color.
	 *               That is, luminances corresponding to the color -- without tint transformation function applied.
	 */
	public void addSpotColor(float tint, String SpotColorName, float[] cvec) {

		String spotName = spotColors.getPDFSpotColorName(SpotColorName,cvec);
		// The spot colour object is allocated only the first time a name and cvec pair is seen.
		if (spotName == null) {
			spotColors.addSpotColor(tint,SpotColorName,cvec,
					new IndirectObject(outputPDF.lastObjectNumber++));
			spotName = spotColors.getPDFSpotColorName(SpotColorName,cvec);
		}
    
		if (currentPage != null) {
			currentPage.addSpotColor(spotName, spotColors.getSpotColorOID(SpotColorName,cvec));
		} else if (currentImage != null && currentImage.formResources != null) {
			currentImage.formResources.addSpotColor("/"+spotName+" "+spotColors.getSpotColorOID(SpotColorName,cvec).toStringR());
		}
	}
	

	// Opacity operators
	////////////////////////////////////////////////////////////

	void setOpacityFill(float opacity) {

		// Opacity needs PDF 1.4 or later; below that it is skipped, with a single warning per
		// document.
		if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
			if (!unsupportedOpacityWarning) outputPDF.warning("PDF version " + pdfVersion+ " does not support opacity; feature ignored.");
			unsupportedOpacityWarning = true;
			return;
		}
		
		String AISName = gStates.getAISName(false);
		String oName = gStates.getFillOpacityName(opacity);

		if (AISName == null) {
			gStates.addAIS(false, new IndirectObject(outputPDF.lastObjectNumber++));
			AISName = gStates.getAISName(false);
		}
		if (oName == null) {
			gStates.addFillOpacity(opacity, new IndirectObject(outputPDF.lastObjectNumber++));
			oName = gStates.getFillOpacityName(opacity);
		}

		if (currentPage != null) {
			currentPage.addAIS(AISName, gStates.getAIS_OID(false));
			currentPage.addFillOpacity(oName, gStates.getFillOpacityOID(opacity));
		} else if (currentImage != null && currentImage.formResources != null) {
			currentImage.formResources.addAIS("/"+AISName+" "+gStates.getAIS_OID(false).toStringR());
			currentImage.formResources.addFillOpacity("/"+oName+" "+gStates.getFillOpacityOID(opacity).toStringR());
		}
		if (outputPDF.dump != null) outputPDF.dump.println("<opacity value for fill=\""+oName+"\"/>");
		// The shared AIS state is selected before the opacity state on every call.
		outputPDF.println("/"+AISName+" gs");
		outputPDF.println("/"+oName+" gs");

	}

	void setOpacityStroke(float opacity) {

		if (getPDFVersion_major() == 1 && getPDFVersion_minor() < 4) {
			if (!unsupportedOpacityWarning) outputPDF.warning("PDF version " + pdfVersion+ " does not support opacity; feature ignored.");
			unsupportedOpacityWarning = true;
			return;
		}

		String AISName = gStates.getAISName(false);
		String oName = gStates.getStrokeOpacityName(opacity);
		
		if (AISName == null) {
			gStates.addAIS(false, new IndirectObject(outputPDF.lastObjectNumber++));
			AISName = gStates.getAISName(false);
		}
		if (oName == null) {
			gStates.addStrokeOpacity(opacity, new IndirectObject(outputPDF.lastObjectNumber++));
			oName = gStates.getStrokeOpacityName(opacity);
		}

		if (currentPage != null) {
			currentPage.addAIS(AISName, gStates.getAIS_OID(false));
			currentPage.addStrokeOpacity(oName, gStates.getStrokeOpacityOID(opacity));
		} else if (currentImage != null && currentImage.formResources != null) {
			currentImage.formResources.addAIS("/"+AISName+" "+gStates.getAIS_OID(false).toStringR());
			currentImage.formResources.addFillOpacity("/"+oName+" "+gStates.getStrokeOpacityOID(opacity).toStringR());
		}
		if (outputPDF.dump != null) outputPDF.dump.println("<opacity value for opacity=\""+oName+"\"/>");
		outputPDF.println("/"+AISName+" gs");
		outputPDF.println("/"+oName+" gs");

	}

	// Clipping Path Operators
	////////////////////////////////////////////////////////////

	void set_fillrule(String rul) {
		// An unrecognised rule keeps the previous fill rule. FILL_WINDING and NONE are both 0.
		if (rul.equals("winding")) fillRule = FILL_WINDING;
		else if (rul.equals("evenodd")) fillRule = FILL_EVENODD;
	}

	public void clip() {
		// Only rules 0 and 1 emit anything; any other value writes no clip operator.
		switch (fillRule) {
			case 0: // FILL_WINDING
				outputPDF.println("W");
				break;
			case 1: // FILL_EVENODD
				outputPDF.println("W*");
				break;
			default: return;
		}

	}

	
	// Path Painting Operators
	////////////////////////////////////////////////////////////

	/**
	 * Ends the path without filling or stroking it.
	 */
	public void endPath() {
		outputPDF.println("n");
	}

	/**
	 * Closes an open path.
	 */
	public void closePath() {
		outputPDF.println("h");
	}

	/**
	 * Fills the current path with the nonstroking color.
	 */
	public void fill() {
		switch (fillRule) {
			case 0: // FILL_WINDING
				outputPDF.println("f");
				break;
			case 1: // FILL_EVENODD
				outputPDF.println("f*");
				break;
			default: return;
		}
	}

	/**
	 * Strokes the path with the stroking color.
	 */
	public void stroke() {
		outputPDF.println("S");
	}

	/**
	 * Fills and strokes the path with the nonstroking and stroking color.
	 */
	public void fillStroke() {

		outputPDF.println("");

		switch (fillRule) {
			case 0: // FILL_WINDING
				outputPDF.println("B");
				break;
			case 1: // FILL_EVENODD
				outputPDF.println("B*");
				break;
			default: return;
		}

	}
	
	
	// Annotations
	////////////////////////////////////////////////////////////

  /**
  * Inserts a local hot link.
  *
  * @param x1,y1 link coordinates (lower-left corner)
  * @param x2,y2 link coordinates (upper-right corner)
  * @param destPageNumber number of page the link will point to
  * @param px,py the destination point
  * @param linkName a link name.
  */

  public void addLocalLink(float x1, float y1, float x2, float y2, int destPageNumber, float px, float py, String linkName)
  {
    addLocalLink(x1, y1, x2, y2, destPageNumber, px, py, linkName, null);
  }

  /**
   * Inserts a local hot link to a page, as above.
   *
   * @param markPath path of the parent structure element in tagged PDF; null leaves the link out
   *                 of the structure tree.
   */
  public void addLocalLink(float x1, float y1, float x2, float y2, int destPageNumber, float px, float py, String linkName, String markPath)
  {

		// PDF/X forbids these annotations, so the link is dropped with a warning. Every link
		// method here needs currentPage to be set.
		if (hasPDFX()) {
			outputPDF.warning("Annotations inside page area are not allowed in " + pdfxConformanceStatus + "; local link " + linkName + " removed."); 
			return;
		}

    if (outputPDF.dump != null)
      outputPDF.dump.println("<locallink page=\"" + destPageNumber + "\"/>");

    // The annotation and the page's link entry share one number, which is taken before the
    // increment.
    IndirectObject pObj = new IndirectObject(outputPDF.lastObjectNumber);
  
    Annot anLink = new LocalLink(
                   new IndirectObject(outputPDF.lastObjectNumber),
                   x1, y1, x2, y2,
                   destPageNumber,px,py,linkName);
    links.addLink(anLink);
  
    currentPage.addLinkID(pObj);
    outputPDF.lastObjectNumber++;

    if (markPath != null) structLink(anLink, pObj, markPath);
  }
 
  /**     
	 * Inserts a local hot link.
   * 
	 * @param destId a destination name (symbolic label of the linked page location).
	 *               It corresponds to a name set in the destination 
	 *               page by <code>addNamedDestination()</code> call.
	 * @param x1,y1 link coordinates (lower-left corner)
	 * @param x2,y2 link coordinates (upper-right corner)
	 * @param linkName a link name.
	 * @param markPath path of the parent structure element in tagged PDF.
   */
  public void addLocalLink(String destId, float x1, float y1, float x2, float y2, String linkName, String markPath) {

  	if (hasPDFX()) {
  		outputPDF.warning("Annotations inside page area are not allowed in " + pdfxConformanceStatus + "; local link " + linkName + " removed."); 
  		return;
  	}

  	// Marking first keeps a destination that is referenced only by links when unused destinations
  	// are dropped.
  	markDestination(destId);

    if (outputPDF.dump != null) {
      outputPDF.dump.println("<locallink dest_id=\"" + destId + "\"/>");
		}

		IndirectObject pObjID = new IndirectObject(outputPDF.lastObjectNumber);
		Annot anLink = new LocalLink(new IndirectObject(outputPDF.lastObjectNumber), destId, x1, y1, x2, y2, linkName);
		links.addLink(anLink);
		currentPage.addLinkID(pObjID);
		outputPDF.lastObjectNumber++;

    structLink(anLink, pObjID, markPath);
  }

  /**
   * In tagged PDF, ties a link annotation that is already on the current page to the structure
   * element at markPath.
   */
  private void structLink(Annot anLink, IndirectObject pObjID, String markPath) {

    if (taggedPDF) {

			// When these exceptions are thrown, the link has already been added to the page and
			// its number has been used.
			if (markPath == null) {
				throw new RuntimeException("XPath is empty");
			}

			StructElem curStructElem = structelems.getStructureElement(markPath);

			if (curStructElem == null) {
				throw new RuntimeException("There is no parent structure element for Link object");
			}

			// This ties the annotation to its structure element and allocates a new parent-tree
			// key, stored as the link's StructParent and mapped back to that element.
			addPDFObjectItem(pObjID, currentPage.getID(), curStructElem);

			outputPDF.trailer.catalog.structTreeRoot.addNextParentTreeNode();
			anLink.setStructParent(outputPDF.trailer.catalog.structTreeRoot.parentTreeNextKey - 1);

			int structParent = anLink.getStructParent();
			IndirectObject curObjRef = curStructElem.getID();
			
			outputPDF.trailer.catalog.structTreeRoot.addParentTreeChild(structParent, curObjRef);

    }

  }

  /**
	 * Inserts an external PDF hot link.
   * 
	 * @param x1,y1 link coordinates (lower-left corner)
	 * @param x2,y2 link coordinates (upper-right corner)
	 * @param page number of page the link will point to
	 * @param pdf_file the linked PDF file path in an URL format
   */
  public void addPDFLink(float x1, float y1, float x2, float y2, int page, String pdf_file)
  {

		if (hasPDFX()) {
			outputPDF.warning("Annotations inside page area are not allowed in " + pdfxConformanceStatus + "; PDF link " + pdf_file + " removed."); 
			return;
		}

    if (outputPDF.dump != null) {
      outputPDF.dump.println("<pdflink page=\"" + page + "\" file=\"" + pdf_file + "\"/>");
		}

    IndirectObject pObj = new IndirectObject(outputPDF.lastObjectNumber);
  
    links.addLink(new PDFLink(
                   new IndirectObject(outputPDF.lastObjectNumber),
                   x1, y1, x2, y2,
                   page, pdf_file));
 
    currentPage.addLinkID(pObj);
    outputPDF.lastObjectNumber++;

  }
  
  /**
	 * Inserts an external hot link.
   * 
	 * @param x1,y1 link coordinates (lower-left corner)
	 * @param x2,y2 link coordinates (upper-right corner)
	 * @param url the URL address
	 * @param newWindow if <code>true</code>, the content referenced by the link is
	 *                  put into a new frame or window,
	 *                  otherwise it is placed into the current frame/window.
	 * @param markPath path of the parent structure element in tagged PDF.
   */
  public void addWebLink(float x1, float y1, float x2, float y2, String url, boolean newWindow, String markPath) {

		if (hasPDFX()) {
			outputPDF.warning("Annotations inside page area are not allowed in " + pdfxConformanceStatus + "; external link " + url + " removed."); 
			return;
		}

    if (outputPDF.dump != null) {
      outputPDF.dump.println("<weblink url=\"" + url + "\"/>");
		}

  	IndirectObject pObjID = new IndirectObject(outputPDF.lastObjectNumber);
  	Annot anLink = new WebLink(pObjID, x1, y1, x2, y2, 0, url, newWindow);
  	links.addLink(anLink);
  	currentPage.addLinkID(pObjID);
  	outputPDF.lastObjectNumber++;

    structLink(anLink, pObjID, markPath);
  }

  /**
	 * Inserts a text annotation.
   * 
	 * @param x1,y1 link coordinates (lower-left corner)
	 * @param x2,y2 link coordinates (upper-right corner)
	 * @param comments a text of annotation
	 * @param abbr an abbreviated title of annotation
	 * @param color an RGB border color - used only if it has three components
   */
  public void addTextAnnotation(float x1, float y1, float x2, float y2, String comments, String abbr, float[] color)
  {

		if (hasPDFX()) {
			outputPDF.warning("Annotations inside page area are not allowed in " + pdfxConformanceStatus + "; text annotation " + abbr + " removed."); 
			return;
		}

    if (outputPDF.dump != null)
			outputPDF.dump.println("<textannotation txt=\"" + comments + "\"/>");

    IndirectObject pObj = new IndirectObject(outputPDF.lastObjectNumber);
    TextAnnot anAn = new TextAnnot(pObj, x1, y1, x2, y2);
    anAn.title = abbr;
    anAn.contents = comments;

		// The border colour is applied only for exactly three components; otherwise the defaults
		// remain.
		if (color!=null && color.length==3) {
      anAn.border_red = color[0];
      anAn.border_green = color[1];
      anAn.border_blue = color[2];
    }

    links.addLink(anAn);

    currentPage.addLinkID(pObj);

    outputPDF.lastObjectNumber++;

  }
  

  
  // Outline Operators
  ////////////////////////////////////////////////////////////

  /**
   * Inserts a local bookmark.
   * This method does not check for correctness of the bookmarks
   * hierarchy. 
   *
   * @param title   bookmark label
   *
   * @param page    the destination page number
   *
   * @param count   number (possibly 0) of children of this bookmark.
   *
   * @param level   level of hierarchy for the bookmark.
   *
   * @param x       the x coordinate of a point on destination page
   * @param y       the y coordinate of a point on destination page
   *
   * @param isOpen  whether the sub-tree is opened (visible)
   *                in the generated document.  
   */  
  public void addLocalBookmark(String title, int page, int count, 
      int level, float x, float y, boolean isOpen) {

  	if (outputPDF.dump != null) outputPDF.dump.println("<localbookmark label=\""+title+"\"/>");

  	// The outline root is created on the first bookmark of any kind.
  	if (outputPDF.trailer.catalog.outlines == null) {
  		outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
  	}
  	outputPDF.trailer.catalog.outlines.addBookmark(
  			new LocalBookmark(title, page, count, level,x,y,isOpen), 
  			outputPDF);

  }

  /**
   * Inserts a bookmark pointing to a named destination. 
   * This method does not check for correctness of the bookmarks
   * hierarchy. 
   * 
   * @param anchorId name of the destination the bookmark points to.
   * 
   * @param title   bookmark label
   *
   * @param  count  number (possibly 0) of children of this bookmark.
   *
   * @param level   level of hierarchy for the bookmark.
   *
   * @param isOpen  whether the sub-tree is opened (visible)
   *                in the generated document.  
   */
  public void addLocalBookmark(String anchorId, String title, int count, 
      int level, boolean isOpen) {

  	markDestination(anchorId);
  	
  	if (outputPDF.dump != null) outputPDF.dump.println("<localbookmark label=\""+title+"\"/>");

  	if (outputPDF.trailer.catalog.outlines == null) {
  		outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
  	}
  	outputPDF.trailer.catalog.outlines.addBookmark(
  			new LocalBookmark(anchorId, title, count, level, isOpen),
  			outputPDF);
  }

  /**
   * Inserts a external web bookmark.
   * This method does not check for correctness of the bookmarks
   * hierarchy. 
   *
   * @param title   bookmark label
   *
   * @param  count  number (possibly 0) of children of this bookmark.
   *
   * @param level   level of hierarchy for the bookmark.
   * 
   * @param url     the external URL address
   *
   * @param isOpen  whether the sub-tree is opened (visible)
   *                in the generated document.  
   * @param newWindow if true the content referenced by this link
   *                is put into a new frame or window,
   *                otherwise it is put into the current window.
   */
  public void addWebBookmark(String title, int count, 
      int level, String url, boolean isOpen, boolean newWindow) {

  	if (outputPDF.dump != null) outputPDF.dump.println("<webbookmark label=\""+title+"\"/>");

  	if (outputPDF.trailer.catalog.outlines == null) {
  		outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
  	}
  	outputPDF.trailer.catalog.outlines.addBookmark(
  			new ExternalBookmark(title, count, level, url, isOpen, newWindow),
  			outputPDF);
  }

  /**
   * Inserts a external PDF bookmark.
   * This method does not check for correctness of the bookmarks
   * hierarchy. 
   *
   * @param title   bookmark label
   *
   * @param  count  number (possibly 0) of children of this bookmark.
   *
   * @param level   level of hierarchy for the bookmark.
   * 
   * @param remoteFile the linked PDF file path in the URL format
   *
   * @param isOpen  whether the sub-tree is opened (visible)
   *                in the generated document.  
   * @param newWindow if true the content referenced by this link
   *                is put into a new frame or window,
   *                otherwise it is put into the current window.
   */
  public void addPDFBookmark(String title, int count, 
      int level, String remoteFile, boolean isOpen, boolean newWindow) {

  	if (outputPDF.dump != null) outputPDF.dump.println("<pdfbookmark label=\""+title+"\"/>");

  	if (outputPDF.trailer.catalog.outlines == null) {
  		outputPDF.trailer.catalog.outlines = new Outlines(new IndirectObject(outputPDF.lastObjectNumber++));
  	}
  	outputPDF.trailer.catalog.outlines.addBookmark(
  			new ExternalBookmark(title, count, level, remoteFile, isOpen, newWindow),
  			outputPDF);
  }

  class NamedDestRecord {
  	
  	IndirectObject page;
  	float x;
  	float y;

  	NamedDestRecord(IndirectObject page, float x, float y) {
  		this.page = page;
  		this.x = x;
  		this.y = y;
  	}

  }
  
  /**
   * Inserts a named destination on the current page. 
   * If unused destinations are dropped, the destination is only stored
   * until the end of the document.
   * 
   * @param destName name of the destination
   * @param x the horizontal destination coordinate.
   * @param y the vertical destination coordinate.
   */
  public void addNamedDestination(String destName, float x, float y) {
    // A named destination needs a page in progress; without one it is reported and dropped.
    if (currentPage == null || currentPage.getID() == null) {
    	errorHandler.error("Named destination cannot be added, page is not initialized!");
    	return;
    } 

    // In drop mode a later definition with the same name replaces the earlier one; the record
    // also serves the initial destination.
    destStorage.put(destName, new NamedDestRecord(currentPage.getID(), x, y));
    if (!dropUnusedDestinations) {
    	addNamedDestination(destName, x, y, currentPage.getID());
    }
    
  }

  /**
   * Adds named destination to catalog.
   */
  public void addNamedDestination(String destName, float x, float y, IndirectObject po) {
   // Names and its dests tree are created lazily, and endDocument writes Names only if it exists.
   if (outputPDF.trailer.catalog.names == null) {
     outputPDF.trailer.catalog.names = new Names(new IndirectObject(outputPDF.lastObjectNumber++));
   }
   if (outputPDF.trailer.catalog.names.dests == null) {
      outputPDF.trailer.catalog.names.dests = new NameTree(new IndirectObject(outputPDF.lastObjectNumber++));
    }

    // Adding
	outputPDF.trailer.catalog.names.dests.addName(destName, po, x, y);

 } 

  void markDestination(String id) {
  	if (!dropUnusedDestinations) return;
  	usedDestinations.put(id, id);
  }

  public void addOutputIntent(String profileuri) {

		try {
			URLSpec uri = new URLSpec(profileuri);

			// Make sure the profile can be opened
			InputStream inpr = null;
			// The profile is opened only to prove it can be read, then closed.
			try {
				inpr = uri.openStream();
			} finally {
				if (inpr != null) inpr.close();
			}

			IndirectObject curOutputIntentID = new IndirectObject(outputPDF.lastObjectNumber++);

			outputPDF.trailer.catalog.addOutputIntent(curOutputIntentID);
			// One intent is always added. With PDF/A active, a second one sharing the profile is
			// added, so setPDFAConformanceStatus must come first.
			outputintents.addOutputIntent(new OutputIntent(curOutputIntentID, uri, "/GTS_PDFX"));

			if (hasPDFA()) {

				//PDF/A
				curOutputIntentID = new IndirectObject(outputPDF.lastObjectNumber++);
				outputPDF.trailer.catalog.addOutputIntent(curOutputIntentID);
				outputintents.addOutputIntent(new OutputIntent(curOutputIntentID, uri, "/GTS_PDFA1"));

			}
		} catch (Exception err) {
			// Any failure drops PDF/X only; PDF/A is dropped later by endDocument if no intent was
			// added.
			outputPDF.error("Invalid URL or non-existent file: " + profileuri + "; setting ignored; PDF/X status reverted to 'none'.");
			pdfxConformanceStatus = "none";
		}

  }

  
	// C A T A L O G    L E V E L
	////////////////////////////////////////////////////////////


  // Structure Element operators
  /////////////////////////////////////

  public void addStructElemItem(String elemName, int page, String markPath) {

		//Structure Element dictionary
		if (!taggedPDF) return;

    StructElem nextStructElem = structelems.getStructureElement(markPath);

		// An existing markPath makes its element current again instead of creating a duplicate.
		if (nextStructElem != null) {
			currentStructElem = nextStructElem;
		} else {

			StructElem parStructElem = structelems.getParentStructureElement(markPath);

			// When no parent is found by path, the new element attaches under the current element.
			if (parStructElem != null) currentStructElem = parStructElem;

			nextStructElem = new StructElem(new IndirectObject(outputPDF.lastObjectNumber++), elemName, currentStructElem);				
			currentStructElem.addStructElemChild(nextStructElem, page);
			currentStructElem = nextStructElem;

			//Role Map dictionary (optional)
			addRoleMap(StructElem.makeCaption(nextStructElem.getElemName()));

			// Register the new element under its markPath.
      structelems.addStructureElement(markPath, nextStructElem);

    }

  }

  public void addPDFObjectItem(IndirectObject theObject, IndirectObject pageID, StructElem structElem) {
		if (!taggedPDF) return;
		structElem.addPDFObjectChild(theObject, pageID);
  }
  
  public void addMarkedContentItem(int mcid, IndirectObject pageID) {
		if (!taggedPDF) return;
		currentStructElem.addMarkedContentChild(mcid, pageID);
  }

  public void closeStructElemItem() {
		if (!taggedPDF) return;
    // Marked content is closed first, so no BDC/EMC sequence spans two structure elements.
    endMarkedContent();
		currentStructElem = currentStructElem.closeStructElem();
  }
  
  public void setStructOptionalKey(String elemKey, String elemValue) {
		if (!taggedPDF) return;
		currentStructElem.setOptionalKey(elemKey, elemValue);
  }

 
  // Role Map dictionary (optional)
  public void addRoleMap(String structType) {
  	// This setting is static and shared by all documents. It also needs the structure tree root,
  	// so it only works in tagged mode.
  	if (useCustomStructureTypes && StructElem.structTypes.containsKey(structType)) {
      outputPDF.trailer.catalog.structTreeRoot.roleMap.put(structType, StructElem.structTypes.get(structType));
    }
  }

  // Marked Content Operators
  
  public void startMarkedContent(String typeName) {

    if (!taggedPDF) return;

    if (currentPage != null) {

      // At most one sequence is open at a time; opening a new one closes the previous.
      if (printMarkedContent) endMarkedContent();

      if (!printMarkedContent) {
        
        // A sequence may not be opened while a text object is open.
        if (outputPDF.printText) {
					throw new RuntimeException("Text operator isn't closed while opening '" + typeName + "' marked-content");
        }

				printMarkedContent = true;

				//Parent Tree
				int structParent = currentPage.getStructParents();
        IndirectObject curObjRef = currentStructElem.getID();
				// The page's StructParents key gets the current element appended, and the new MCID
				// is then recorded under that element.
				outputPDF.trailer.catalog.structTreeRoot.addParentTreeChild(structParent, curObjRef);
				
        currentPage.setMarkedContentID();

        addMarkedContentItem(currentPage.getMarkedContentID(), currentPage.getID());

        outputPDF.println("/" + typeName + " <</MCID " + currentPage.getMarkedContentID() + ">>");
        outputPDF.println("BDC");
 
      }

    } else if (currentImage == null) {
			// Outside a page, only the form being built may take marked content; any other stream
			// throws.
			throw new RuntimeException("Marked-content sequence is within invalid content stream.");
    }
  
	}

  public void startArtifactMarkedContent(String typeName) {

    if (!taggedPDF) return;

    if (currentPage != null) {

      if (printMarkedContent) endMarkedContent();

      if (!printMarkedContent) {
        
        if (outputPDF.printText) {
					throw new RuntimeException("Text operator isn't closed while opening '" + typeName + "' marked-content");
        }

				printMarkedContent = true;
        // Artifacts carry no MCID and no parent-tree entry; outside a page nothing is emitted.
        outputPDF.println("/Artifact <</Type /" + typeName + ">>");
        outputPDF.println("BDC");
 
      }

    }
  
	}

  public void endMarkedContent() {
    
    if (!taggedPDF) return;

    if (printMarkedContent) {
      
      // The font state is reset and the text object ended before EMC, so text never straddles the
      // boundary.
      resetFont();

      outputPDF.endText();

			printMarkedContent = false;
      outputPDF.println("EMC");
 
    }
  
	}

  public void endArtifactMarkedContent() {
    endMarkedContent();
	}

  public void printTail() {
    if (outputPDF.dump != null) outputPDF.dump.println("<tail/>");

    outputPDF.trailer.encrypt = null;

    // The encrypt object is written before the trailer so the trailer can refer to it.
    if (outputPDF.getUseEncryption()) {
      outputPDF.trailer.encrypt = outputPDF.getEncryptObject();
      outputPDF.trailer.encrypt.write(outputPDF);
    }
    
    // Object 0 at offset 0 is the head entry PDF cross-reference tables require.
    outputPDF.trailer.xref.addObjectOffset(new IndirectObject(0), 0);

    outputPDF.trailer.write(outputPDF);
  }
  
  /**
   * Wraps the parsed file in an extra svg:svg root that carries the given width and height; the
   * file's own root becomes its child.
   */
  class ImageSizeSetterHandler implements ContentHandler {
    private final ContentHandler parent;
    private final String height;
    private final String width;
    boolean firstElement = true;

    ImageSizeSetterHandler(ContentHandler parent, String width, String height) {
      this.parent = parent;
      this.height = height;
      this.width = width;
    }

    public void startDocument() throws SAXException {
      parent.startDocument();
      // Add <svg> tag here
      AttributesImpl atts=new AttributesImpl();
      // The prefix mapping opens before the wrapper element and closes after it, following SAX
      // event order.
      parent.startPrefixMapping("svg", "http://www.w3.org/2000/svg");
      atts.addAttribute("", "width", "width", "CDATA", width);
      atts.addAttribute("", "height", "height", "CDATA", height);
      parent.startElement("http://www.w3.org/2000/svg", "svg", "svg:svg", atts);
    }

    public void endDocument() throws SAXException {
      // Add </svg> tag here
      parent.endElement("http://www.w3.org/2000/svg", "svg", "svg:svg");
      parent.endPrefixMapping("svg");
      parent.endDocument();
    }
    public void setDocumentLocator(Locator locator) {
      parent.setDocumentLocator(locator);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      parent.startPrefixMapping(prefix, uri);
    }
    public void endPrefixMapping(String prefix) throws SAXException {
      parent.endPrefixMapping(prefix);
    }
    public void startElement(String nsUri, String lname, String qname, Attributes attrs)
      throws SAXException {
      parent.startElement(nsUri, lname, qname, attrs);
    }
    public void endElement(String nsUri, String lname, String qname) throws SAXException {
      parent.endElement(nsUri, lname, qname);
    }

    public void characters(char[] buf, int start, int length) throws SAXException {
      parent.characters(buf, start, length);
    }

    public void ignorableWhitespace(char[] buf, int start, int length) throws SAXException {
      parent.ignorableWhitespace(buf, start, length);
    }
    public void processingInstruction(String target, String data)
      throws SAXException {
      parent.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
      parent.skippedEntity(name);
    }
  }

  protected class PDFU28 extends U28 {
  	
  	PDFU28() {
  	  super(PDFDocument.this.fontCatalog);
    }

  	protected void flushTextBuffer() {
  		// An empty buffer emits nothing, and the font is not set.
  		if (itxt == 0) return;
  		// The font is emitted once per fontSpecified cycle; one-byte text uses the overload that
  		// takes the encoding.
  		if (!fontSpecified) {
  			if (isOneByteText(curFont.record)) { 
  				PDFDocument.this.setFont(curFont, PDFDocument.this.fontSize, fontEncoding);
  			} else {
  				PDFDocument.this.setFont(curFont, PDFDocument.this.fontSize);          			
  			}
  			fontSpecified = true;
  		}
  		String text = new String(txt, 0, itxt);
  	  // The count is cleared before the text is shown.
  	  itxt = 0;
  	  // After setTextPos the first run sets the text matrix, and later runs continue from the
  	  // current text position.
  	  if (PDFDocument.this.newpos) {
  	    PDFDocument.this.showXY(text, PDFDocument.this.text_x, PDFDocument.this.text_y, PDFDocument.this.hscale);
  	    PDFDocument.this.newpos = false;
  	  } else {
  	    PDFDocument.this.show(text);
  	  }
  	}

  	/**
  	 * PDF applies Tw to the one-byte code 32 only, so in two-byte text each space is followed by
  	 * the word spacing as a move of the text position.
  	 */
  	public void processMultiByteTextCID(String value) throws IOException {
  	  int i = 0;
  	  for (int j; wspace != 0f && fontSize != 0f && (j = value.indexOf(' ', i)) != -1; i = j + 1) {
  	    super.processMultiByteTextCID(value.substring(i, j + 1));
  	    outputPDF.println("[" + pdf_float(-wspace * 1000 / (fontSize * hscale)) + "] TJ");
  	  }
  	  super.processMultiByteTextCID(value.substring(i));
  	}

  	protected boolean isOneByteText(FontRecord rec) {
		  switch (rec.datatype) {
		  case 1 : return true;
		  // Data type 2 is one-byte only when not embedded; unknown types throw.
		  case 2 : return rec.embed? false: true;
		  case 3 : return true;
		  case 4 : return false;
		  default:
		    throw new RuntimeException("Invalid data type in font record");
		  }
	  }

  	protected boolean isProcessAsUnicode(FontRecord rec) {
  	  return false;
  	}
  }

}
