package com.ixrivia.xpslib;

import com.ixrivia.fonts.CFFFont;
import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.TTFont;
import com.ixrivia.fonts.TTMetric;
import com.ixrivia.fonts.U28;
import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.List;
import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.Stack;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.gen.backends.H4XPS;
import com.ixrivia.xep.lib.Session;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class XPSDocument {

	private Serializer serializer = null;

	private Session session;

	private H4XPS XPSBackend;

	/*
	 * Attributes storage. Currently we clear it before writing each new
	 * element. Actually, it makes sense to accumulate all attributes every page
	 * so they're not cleared after page is written
	 */
	private AttributesImpl attrs = new AttributesImpl();

	/*
	 * 1 pt in WPF corresponds to 96 pt in wpfxpt Bacause of big numbers wpfxpt
	 * uses, like 72,0000000000000 we must scale document. 1 pt corresponds to
	 * 1000 wpfxpt definitely that is just enough (and including).
	 */
	private float SCALE = 1000f;

	/*
	 * Hash which accumulates all external resources added to the package. Key
	 * is the resource path, data is its GUID.
	 */
	private Hashtable Resources = new Hashtable();

	private Hashtable ResourceDict = new Hashtable();

	private int svgResources = 0;

	private int xepResources = 0;

	private Hashtable SVGImages = new Hashtable();

	private Hashtable XEPImages = new Hashtable();

	/*
	 * Relationships of all pages, keyed by page number. Each value is the
	 * relationship table of that page
	 */
	private Hashtable PagesRels = new Hashtable();

	/*
	 * This hash is used to temporary hold list of relationships of the current
	 * page until it's written, then it's in XPS document PagesRels.get(pageno)
	 */
	private Hashtable CurrentPageRels = null;

	private Hashtable PageRels = new Hashtable();

	/*
	 * Hash which is used to accumulate all images in the document. The key is
	 * image object and data is it's absolute path. List would allow to write
	 * them in same order they are created
	 */
	private Hashtable Images = new Hashtable();

	/*
	 * Fonts storage Key is the font record, as there may be variants - same
	 * font name, differnt size or style. Data is path in the package with file
	 * content
	 */
	private Hashtable Fonts = new Hashtable();

	/*
	 * Hash which is used to accumulate all unsupported fonts. We must keep
	 * record in the hash, otherwise error report would occur several times for
	 * the same font
	 */
	private Hashtable BadFonts = new Hashtable();

	/*
	 * Hash that keeps GUIDs for fonts, so the same font has same GUID
	 */
	private Hashtable FontGUIDs = new Hashtable();

	/*
	 * Hash that keeps all Bookmark objects. A bookmark source ID is used as a
	 * key
	 */
	private Hashtable Bookmarks = new Hashtable();

	private List RootBookmarks = new List();

	private List UnsortedBookmarks = new List();

	/*
	 * A separate stack of targets for each page is combined into common hash
	 * table that holds them all. The page number is used as a key.
	 */
	private Stack PageTargets = new Stack();

	private Hashtable Targets = new Hashtable();

	/*
	 * Used to normalize target names.
	 */
	private Hashtable TargetNames = new Hashtable();

	private Hashtable MissingDestinations = new Hashtable();

	private int targetNumber = 0;

	/*
	 * In case if some page content element are missing, that may result in
	 * PageSequence element missing, which is not allowed according to
	 * FixedRepresentation.xsd schema. To prevent that, we keep all numbers of
	 * such pages and fill them with void when saving the document.
	 */
	private Stack EmptyPages = new Stack();

	/*
	 * Hash that contains MIME type to file extension mappings.
	 */
	private static Hashtable Mimes = new Hashtable();

	/*
	 * Supported image MIME types and their file extensions
	 */
	static {
		Mimes.put("image/png", "png");
		Mimes.put("image/jpeg", "jpg");
		Mimes.put("image/jpg", "jpg");
		Mimes.put("image/tiff", "tiff");
		Mimes.put("image/svg", "svg");
		Mimes.put("image/svg+xml", "svg");
		Mimes.put("application/xepout", "xep");
	}

	/*
	 * Random source for GUIDs.
	 */
	static Random random = new Random();

	/*
	 * Paths of the parts within the package.
	 */
	// Prefix to the single Documents/1 folder in the package
	static private String documentPrefix = "Documents/1/";

	// File with the list of pages in Documents/1 folder
	static private String fixedDocument = "FixedDocument.fdoc";

	// Prefix to the page files folder within Documents/1 folder
	static private String pagesPrefix = "Pages/";

	// Prefix to the resource files folder
	static private String resourcesPrefix = "Resources/";

	// Prefix to the fonts folder within resources folder
	static private String fontsPrefix = resourcesPrefix + "Fonts/";

	// Prefx to the images folder within resources folder
	static private String imagesPrefix = resourcesPrefix + "Images/";

	// Prefix to the page rels folder within Documents/1 folder
	static private String pageRelsPrefix = documentPrefix + pagesPrefix + "_rels/";

	// Path fileName of the file with relationships of doc and pkg top levels
	static private String docRelsName = "_rels/.rels";

	// Path fileName of the file with relationships for document structure and
	// outline
	static private String bookmarksRels = documentPrefix + "_rels/" + fixedDocument
			+ ".rels";

	// Path fileName of the document structure and outline xml file
	static private String bookmarksXPSPath = "Structure/DocStructure.struct";

	// Shared resource dictionary referenced from every page
	static private String resourceDictPath = resourcesPrefix + "dict.dict";

	private int resourceID = 0;

	// Each XPS font has its own name in a XPS Document. It's composed from
	// document prefix (fontsPrefix) and filename composed from GUID. Its value
	// is set in SelectFont, by default it is empty string
	private int fontID = 0;

	private String currentXPSFont = "";

	private int imageID = 0;

	private int openCanvases = 0; // Number of canvases opened on the current page

	// Start with black color
	private String currentColor = "000000";

	// ---------------------------------------------------

	final ImageFactory imageFactory;

	final FontCatalog fontCatalog;

	final ErrorHandler errorHandler;

	final U28 u28;

	ZipOutputStream XPSStream = null;

	ZipEntry currentZipEntry = null;

	OutputStream currentStream = null;

	private float fontSize = 0f;

	/*
	 * Constructor
	 *
	 * Creates the zip stream and the serializer writing into it
	 */
	public XPSDocument(String documentOpName, ImageFactory imageFactory,
			FontCatalog fontCatalog, ErrorHandler errorHandler,
			Session session, float SCALE, H4XPS XPSBackend) throws IOException {
		this(new FileOutputStream(documentOpName), imageFactory, fontCatalog,
				errorHandler, session, SCALE, XPSBackend);
	}

	public XPSDocument(OutputStream stream, ImageFactory imageFactory,
			FontCatalog fontCatalog, ErrorHandler errorHandler, Session session,
			float SCALE, H4XPS XPSBackend) throws IOException {
		this.errorHandler = errorHandler;
		this.fontCatalog = fontCatalog;
		this.imageFactory = imageFactory;
		XPSStream = new ZipOutputStream(stream);
		serializer = new Serializer(XPSStream);
		this.SCALE = SCALE;
		this.u28 = new XPSU28();

		this.session = session;
		this.XPSBackend = XPSBackend;
	}

	/*
	 * A simpler method that populates ZipEntry
	 */
	private void addXPSFile(String path) {
		ZipEntry entry = new ZipEntry(path);
		try {
			XPSStream.putNextEntry(entry);
		} catch (IOException e) {
			errorHandler.error("Cannot create ZIP Entry. " + e);
		}
	}

	private void endXPSFile() {
		try {
			XPSStream.closeEntry();
		} catch (IOException e) {
			errorHandler.error("Cannot close ZIP Entry. " + e);
		}
	}

	public void selectFont(String name, int fontWeight, String fontStyle,
			String fontVariant, float size) {

		fontSize = size;

		FontRecord currentRecord = fontCatalog.getFontRecord(name, fontWeight,
				fontStyle, fontVariant);

		// Only data types 2, 3 and 4 get an embedded font part. The XPSU28 class treats 3 as
		// one-byte text and 2 and 4 as two-byte text.
		if ((currentRecord.datatype == 2)
				|| (currentRecord.datatype == 3)
				|| (currentRecord.datatype == 4)) {
			if (Fonts.containsKey(currentRecord)) {
				currentXPSFont = (String) Fonts.get(currentRecord);
			} else {
				// A font record doesn't exist, create it. The font file is
				// written at the end of the document
				currentXPSFont = createFontResourceName(currentRecord);
				Fonts.put(currentRecord, currentXPSFont);
			}
		} else {
			String fontIdentifier = name + "-" + fontWeight + "-" + fontStyle
					+ "-" + fontVariant;

			// Don't report errors on fonts we have already reported before
			if (!BadFonts.containsKey(fontIdentifier)) {
				// Reported once per name-weight-style-variant key.
				errorHandler.error("Unsupported font: " + name + " "
						+ fontWeight + " " + fontStyle + " " + fontVariant
						+ ". Only OpenType and TrueType fonts are currently "
						+ "supported.");

				BadFonts.put(fontIdentifier, currentRecord);
			}

			// If an error happens with the font file, no use to populate
			// currentFont - the font will not be applied and the text will
			// not be written
			currentXPSFont = "";
		}

		// U28 is told about every selection, so glyph usage is recorded for the subset written in
		// writeSubsettedFont.
		u28.selectFont(name, fontWeight, fontStyle, fontVariant, true);
	}

	/*
	 * Obfuscated and XPS-compliant file name is created from GUID
	 */
	public String createFontResourceName(FontRecord fontRecord) {
		byte[] guid;

		do {
			// The 16 random bytes serve both as the part name and, through FontGUIDs, as the XOR
			// key writeFont applies to the same record.
			guid = getGUID();
		} while (Fonts.containsValue(GUID2String(guid)));

		FontGUIDs.put(fontRecord, guid);

		return fontsPrefix + GUID2String(guid) + ".odttf";
	}

	/*
	 * printText(String) should be used in the elements that step by step
	 * outputs all text of the element or in the whole element text contents,
	 * like tables. In such cases, there will be no overposition of text
	 * fragments in the element or cumulative errors - best precision is
	 * reached. Do not use if mixing character size or character positioning is
	 * required
	 */
	public void printText(String text, String color) throws SAXException {
		String oldcolor = currentColor;

		currentColor = color;
		printText(0, 0, text);
		currentColor = oldcolor;
	}

	public void printText(float x, float y, String text) throws SAXException {

		// Without a supported font, text is dropped; the error was reported in selectFont.
		if (currentXPSFont.equals("")) {
			return;
		}

		// The font part must be listed as a required resource of every page that uses it.
		addPageRel(currentXPSFont);

		attrs.clear();
		attrs.addAttribute("", "OriginX", "OriginX", "CDATA",
				"" + x);
		attrs.addAttribute("", "OriginY", "OriginY", "CDATA",
				"" + y);
		attrs.addAttribute("", "Fill", "Fill", "CDATA", "#" + currentColor);
		attrs.addAttribute("", "FontRenderingEmSize",
				"FontRenderingEmSize", "CDATA", "" + fontSize);

		/*
		 * We don't write "BidiLevel", "CaretStops", "DeviceFontName",
		 * "FontHintingEmSize", "OpacityMask", "Opacity", "RenderTransform",
		 * "Style", "StyleEmSize", "Transform" Also we don't write
		 * "RenderOptions" proprties because we don't process it
		 */

		try {
			/*
			 * A leading "{" must be escaped with "{}" in UnicodeString; the
			 * same text is passed to U28 to record the used glyphs
			 */
			if (text.startsWith("{")) {
				attrs.addAttribute("", "UnicodeString", "UnicodeString",
						"CDATA", "{}" + text);
				u28.processText("{}" + text);
			} else {
				attrs.addAttribute("", "UnicodeString", "UnicodeString",
						"CDATA", text);
				u28.processText(text);
			}

		} catch (IOException e) {
			errorHandler.error("Cannot output text: " + e);
		}

		String fontUri = "/" + currentXPSFont;
		attrs.addAttribute("", "FontUri", "FontUri", "CDATA", fontUri);

		/*
		 * We currently don't write "Indices", "Segment", "StartVPosition",
		 * "VPositionM1", "VPositionM2" and "VPositionM3", because there is no
		 * corresponding properties from XSLFO and XSLT. Also we don't write
		 * "FontFaceIndex", because it is default value (0)
		 */

		serializer.startElement("", "Glyphs", "", attrs);
		serializer.endElement("", "Glyphs", "");
	}

	/**
	 * The method refers vector image by its resource name that was added with
	 * cacheVectorImage()
	 */
	public void referVectorImage(String ID, float width, float height,
			float scale) throws SAXException {

		// Path mandatory attribute
		attrs.clear();
		serializer.startElement("", "Path", "", attrs);
		serializer.startElement("", "Path.Fill", "", attrs);

		// The key resolves through the ResourceDictionary each page references in
		// FixedPage.Resources. It must therefore also be registered for writeResourceDict.
		attrs.addAttribute("", "Visual", "Visual", "CDATA",
				"{StaticResource " + ID + "}");
		attrs.addAttribute("", "Viewbox", "Viewbox", "CDATA",
				"0,0," + (width * scale) + "," + (height * scale));
		attrs.addAttribute("", "Viewport", "Viewport", "CDATA",
				"0,0," + (width * scale) + "," + (height * scale));
		attrs.addAttribute("", "ViewportUnits", "ViewportUnits", "CDATA",
				"Absolute");
		attrs.addAttribute("", "ViewboxUnits", "ViewboxUnits", "CDATA",
				"Absolute");

		serializer.startElement("", "VisualBrush", "", attrs);
		serializer.endElement("", "VisualBrush", "");

		serializer.endElement("", "Path.Fill", "");

		// Path.Data mandatory element
		attrs.clear();
		serializer.startElement("", "Path.Data", "", attrs);
		serializer.startElement("", "PathGeometry", "", attrs);

		// PathFigure mandatory element
		attrs.addAttribute("", "IsClosed", "IsClosed", "CDATA", "true");
		attrs.addAttribute("", "StartPoint", "StartPoint", "CDATA", "0,0");
		serializer.startElement("", "PathFigure", "", attrs);

		// PathSegment (PolyLineSegment preferably)
		attrs.clear();
		attrs.addAttribute("", "Points", "Points", "CDATA", "0,0 "
				+ (width * scale) + ",0 " + (width * scale) + ","
				+ (height * scale) + " 0," + (height * scale));
		serializer.startElement("", "PolyLineSegment", "", attrs);
		serializer.endElement("", "PolyLineSegment", "");

		attrs.clear();

		serializer.endElement("", "PathFigure", "");
		serializer.endElement("", "PathGeometry", "");
		serializer.endElement("", "Path.Data", "");
		serializer.endElement("", "Path", "");
	}

	public void drawXEPoutImage(URLSpec imageLocation, float x, float y,
			float xScale, float yScale, boolean isVectorImageEmbedding)
			throws SAXException {

		try {
			Image newImage;
			newImage = imageFactory.makeImage(imageLocation,
					"application/xepout");
			float w = (float) newImage.width;
			float h = (float) newImage.height;
			if (isVectorImageEmbedding) {
				transform(xScale, 0, 0, yScale, x, y);
				// The Viewbox here is scaled by a fixed 1000, and the key refers to the Canvas
				// that writeResourceDict fills by parsing the file again.
				referVectorImage(cacheVectorImage(imageLocation), w, h, 1000f);
				closeCanvas();
			} else {
				transform(xScale, 0, 0, yScale, x, y);
				writeXEPoutImageData(imageLocation);
				closeCanvas();
			}
		} catch (Exception exception) {
			errorHandler.error("Error getting XEPOUT image dimensions: "
					+ exception);

		}

	}

	public void writeXEPoutImageData(URLSpec imageLocation) {
		XMLReader reader;
		InputSource imageSource;
		InputStream sourceStream;
		try {
			if (imageLocation.scheme == 1) {
				sourceStream = imageLocation.openStream();
			} else {
				sourceStream = session.config.cache.openStream(imageLocation,
						session);
			}
			XEPOUTImageHandler codeWriter = new XEPOUTImageHandler(XPSBackend,
					this);
			reader = XMLReaderFactory.createXMLReader();
			imageSource = new InputSource(sourceStream);
			reader.setContentHandler(codeWriter);
			reader.parse(imageSource);
		} catch (Exception exception) {
			errorHandler.exception("Unexpected error while parsing image",
					exception);

		}

	}

	public void drawSVGImage(Image image, float x, float y, float scaleX,
			float scaleY, boolean isVectorImageEmbedding) throws SAXException {

		transform(SCALE * scaleX, 0, 0, SCALE * scaleY, x, y);

		if (isVectorImageEmbedding) {
			referVectorImage(cacheVectorImage(image), (float) image.width,
					(float) image.height, 1);
		} else {
			writeSVGImageData(image, isVectorImageEmbedding);
		}

		closeCanvas();

	}

	public void writeSVGImageData(Image image, boolean isVectorImageEmbedding) {

		SVGImageHandler svgImageModifier = new SVGImageHandler("svg"
				+ svgResources);
		// Shares its counter with cacheVectorImage, so inline and dictionary SVG handlers never
		// get the same ID.
		svgResources++;

		try {
			svgImageModifier.write(
					((VectorImage) image).getImageTree(), this, SCALE,
					isVectorImageEmbedding);
		} catch (Exception modifierError) {
			errorHandler.error("Error embedding SVG image: " + modifierError);
		}

	}

	/*
	 * Images of unsupported MIME types or images that cannot be loaded are
	 * replaced with the broken image
	 */
	public void drawImage(URLSpec imageLocation, String mimetype, float x,
			float y, float xScale, float yScale, boolean isVectorImageEmbedding)
			throws SAXException {

		// Check image type is supported
		if (!isImageTypeSupported(mimetype)) {

			errorHandler.error("'" + mimetype + "' - Unsupported image type, "
					+ "skipping '" + imageLocation + "'.");

			putBrokenImage(x, y, xScale, yScale);

			return;
		}

		float w = 0.0f;
		float h = 0.0f;

		Image image = null;
		try {
			image = imageFactory.makeImage(imageLocation);
			w = (float) image.width;
			h = (float) image.height;
		} catch (ImageFormatException exception) {
			errorHandler.error("Cannot parse image file: " + exception);

		} catch (UnregisteredMIMETypeException unregisteredMIMEType) {
			errorHandler.error("Unknown MIME type: "
					+ unregisteredMIMEType.toString());

		} catch (FileNotFoundException fileNotFound) {
			errorHandler.error("Image '" + imageLocation + "' not found.");

		} catch (Exception exception) {
			errorHandler.exception("Unexpected error while parsing image",
					exception);

		}

		// Any load failure has already been reported, and a placeholder is drawn instead.
		if (image == null) {
			// The error was reported by one of exceptions
			putBrokenImage(x, y, xScale, yScale);
			return;
		}

		/*
		 * XEPout images are parsed again and written through the XEPOUT image
		 * handler
		 */
		if (mimetype.equalsIgnoreCase("application/xepout")) {

			drawXEPoutImage(imageLocation, x, y, xScale, yScale,
					isVectorImageEmbedding);

		} else if (mimetype.equalsIgnoreCase("image/svg+xml")
				|| mimetype.equalsIgnoreCase("image/svg")) {

			drawSVGImage(image, x, y, xScale, yScale, isVectorImageEmbedding);

		} else {

			drawBitmapImage(image, mimetype, x, y, xScale, yScale);

		}

	}

	public void drawBitmapImage(Image image, String mimetype, float x, float y,
			float scaleX, float scaleY) throws SAXException {
		float w = (float) image.width;
		float h = (float) image.height;

		int pxWidth = ((BitmapImage) image).pxWidth;
		int pxHeight = ((BitmapImage) image).pxHeight;

		if (((BitmapImage) image).noResolution) {

			float dpiX = (float) ((BitmapImage) image).horzResolution;
			float dpiY = (float) ((BitmapImage) image).vertResolution;

			// When the flag is set, the image path is sized in pixels and scaled by 72/dpi per
			// axis. At 300 dpi, scaleX 1 and SCALE 1000 that gives 240 units per pixel. The
			// negative y factor flips the image, and the y offset of h * scaleY * SCALE moves its
			// top edge back into place.
			transform(scaleX * SCALE * 72 / dpiX, 0, 0, -scaleY * SCALE * 72
					/ dpiY, x, y + h * scaleY * SCALE);

			putImage(image, mimetype, x, y, pxWidth, pxHeight, scaleX, scaleY);

		} else {
			/* Correcting image size conversion - drawing is correct */
			transform(scaleX * SCALE * 72 / 96, 0, 0, -scaleY * SCALE * 72 / 96,
					x, y + h * scaleY * SCALE);
			// Here the image is taken as 96 DPI. Its point size is enlarged by 96/72, which the
			// 72/96 in the transform cancels: 72 pt becomes 96 units and then 72 again, before
			// SCALE.
			putImage(image, mimetype, x, y, w * 96 / 72, h * 96 / 72, scaleX,
					scaleY);
		}

		/* XPS treats the image as 96 DPI default, transformation matrix */

		closeCanvas();
	}

	public void putImage(Image image, String mimetype, float x, float y,
			float w, float h, float xScale, float yScale) throws SAXException {

		String resourcePath = addImage(image, mimetype);

		// An empty path means the MIME type has no extension mapping, so no image is drawn inside
		// the canvas the caller opened.
		if (resourcePath.equals("")) {
			return;
		}

		attrs.clear();
		attrs.addAttribute("", "Data", "Data", "CDATA", "M 0,0 H " + w + " V "
				+ h + " H 0 z");
		serializer.startElement("", "Path", "", attrs);
		serializer.startElement("", "Path.Fill", "", null);

		attrs.clear();
		attrs.addAttribute("", "TileMode", "TileMode", "CDATA", "None");
		attrs.addAttribute("", "ViewboxUnits", "ViewboxUnits", "CDATA",
				"Absolute");
		attrs.addAttribute("", "ViewportUnits", "ViewportUnits", "CDATA",
				"Absolute");
		attrs.addAttribute("", "Viewbox", "Viewbox", "CDATA", "0,0,"
				+ w + "," + h);
		attrs.addAttribute("", "Viewport", "Viewport", "CDATA", "0,0,"
				+ w + "," + h);
		attrs.addAttribute("", "ImageSource", "ImageSource", "CDATA",
				"/" + resourcePath);

		serializer.startElement("", "ImageBrush", "", attrs);
		serializer.endElement("", "ImageBrush", "");

		serializer.endElement("", "Path.Fill", "");
		serializer.endElement("", "Path", "");
	}

	/**
	 * Paints a broken image in case of a media loading error.
	 * 
	 * @param x
	 * @param y
	 * @param scaleX
	 * @param scaleY
	 * @throws SAXException
	 */
	public void putBrokenImage(float x, float y, float scaleX, float scaleY)
			throws SAXException {
		try {
			Image image = imageFactory.makeImage(imageFactory.brokenimage);
			// The broken image goes through the same bitmap path with its own MIME type, so that
			// type also needs a Mimes entry.
			drawBitmapImage(image, image.mimetype, x, y, scaleX, scaleY);
		} catch (Exception e) {
			errorHandler.error("Unexpected error while placing "
					+ imageFactory.brokenimage + ": " + e);
		}

	}

	/**
	 * Returns false if the target was already placed on the current page.
	 */
	public boolean putAnchor(float x, float y, float w, float h, String name)
			throws SAXException {

		String targetName = normalizeTargetName(name);

		if (targetName.equals("")) {
			return false;
		}

		attrs.clear();
		attrs.addAttribute("", "Stroke", "Stroke", "CDATA",
				"#" + currentColor);
		attrs.addAttribute("", "Data", "Data", "CDATA",
				"M " + x + "," + y + " H " + (x + w) + " V " + (y + h) + " H "
						+ x + " z");
		// The invisible Path carries the name, so a LinkTarget in FixedDocument can point at this
		// spot.
		attrs.addAttribute("", "Name", "Name", "CDATA", targetName);
		attrs.addAttribute("", "Opacity", "Opacity", "CDATA", "0");
		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");

		// endPage stores this stack under the page number, and mentionPage turns it into
		// LinkTarget entries.
		PageTargets.push(targetName);
		return true;
	}

	public void putExternalLink(float x1, float y1, float x2, float y2,
			String dest) throws SAXException {
		attrs.clear();
		attrs.addAttribute("", "Fill", "Fill", "CDATA", "#" + "000000");
		attrs.addAttribute("", "Data", "Data", "CDATA",
				"M " + x1 + "," + y1 + " H " + x2 + " V " + y2 + " H " + x1
						+ " z");
		// The link area is transparent, so only the navigation target is visible in effect.
		attrs.addAttribute("", "Opacity", "Opacity", "CDATA", "0");
		attrs.addAttribute("", "FixedPage.NavigateUri", "FixedPage."
				+ "NavigateURI", "CDATA", dest);
		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void putInternalLink(float x1, float y1, float x2, float y2,
			int pageNumber, String targetName) throws SAXException {
		String fullTargetName = "page" + pageNumber + targetName;
		// Three cases: the anchor was already placed, a name was already reserved for it, or a new
		// name is reserved here for an anchor placed later. In each case the link points into
		// FixedDocument by that name.
		if (TargetNames.containsKey(fullTargetName)) {
			putExternalLink(x1, y1, x2, y2, "../" + fixedDocument + "#"
					+ TargetNames.get(fullTargetName));
		} else if (MissingDestinations.containsKey(fullTargetName)) {
			putExternalLink(x1, y1, x2, y2, "../" + fixedDocument + "#"
					+ MissingDestinations.get(fullTargetName));
		} else {
			String anotherName = "page" + pageNumber + "target" + targetNumber;
			MissingDestinations.put(fullTargetName, anotherName);
			targetNumber++;
			putExternalLink(x1, y1, x2, y2, "../" + fixedDocument + "#"
					+ anotherName);
		}
	}

	public void rememberBookmark(int id, int parentId, int pageNumber,
			String label, String target, boolean external) {
		Bookmark attempt = new Bookmark(id, parentId, pageNumber, label,
				target, external);
		UnsortedBookmarks.append(attempt);
		// A duplicate id replaces the earlier entry in this table, so children attach to the last
		// bookmark with that id. Both bookmarks still stay in UnsortedBookmarks.
		Bookmarks.put(new Integer(id), attempt);
		if (!external) {
			String fullTargetName = "page" + pageNumber + target;
			if (!TargetNames.containsKey(fullTargetName)
					&& !MissingDestinations.containsKey(fullTargetName)) {
				String anotherName = "page" + pageNumber + "target"
						+ targetNumber;
				// Reserves a name for an internal target not placed yet. When the anchor arrives,
				// normalizeTargetName picks up this same name.
				MissingDestinations.put(fullTargetName, anotherName);
				targetNumber++;
			}
		}
	}

	private void organizeBookmarks() {
		Enumeration en = UnsortedBookmarks.elements();
		while (en.hasMoreElements()) {
			organizeBookmark((Bookmark) en.nextElement());
		}
	}

	private void organizeBookmark(Bookmark attempt) {
		// Runs only after all bookmarks are known, so a parent remembered after its child is still
		// found. Parent id 0 marks a top-level entry.
		if (Bookmarks.containsKey(attempt.parentId)) {
			((Bookmark) Bookmarks.get(attempt.parentId)).children
					.append(attempt);
		} else if (attempt.parentId.intValue() == 0) {
			RootBookmarks.append(attempt);
		} else {
			errorHandler.error("Skipping an orphaned bookmark: "
					+ attempt.label + " (ID=" + attempt.id + ")");
		}
	}

	public void putLine(float x1, float y1, float x2, float y2, float width,
			String lineStyle) throws SAXException {

		// TODO: Move common parts into putLine(x1,y1,x2,y2)
		// TODO: Use doubles instead of strings for line thickness and
		// dimensions.

		attrs.clear();
		attrs.addAttribute("", "Stroke", "Stroke", "CDATA",
				"#" + currentColor);
		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA",
				width + "");

		// Dash lengths are multiples of the stroke thickness. With round caps, "0 2" draws dots
		// spaced two thicknesses apart.
		if (lineStyle.equalsIgnoreCase("dotted")) {
			attrs.addAttribute("", "StrokeDashCap", "StrokeDashCap", "CDATA",
					"Round");
			attrs.addAttribute("", "StrokeDashArray", "StrokeDashArray",
					"CDATA", "0 2");
		} else if (lineStyle.equalsIgnoreCase("dashed")) {
			attrs.addAttribute("", "StrokeDashArray", "StrokeDashArray",
					"CDATA", "2 2");
		}

		attrs.addAttribute("", "Data", "Data", "CDATA", "M " + x1 + "," + y1
				+ " L " + x2 + "," + y2);

		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	/**
	 * Translates the coordinates of the current document.
	 * 
	 * @param x
	 * @param y
	 * @throws SAXException
	 */
	public void translate(float x, float y) throws SAXException {
		serializer.startElement("", "Canvas", "", null);
		serializer.startElement("", "Canvas.RenderTransform", "", null);
		attrs.clear();
		// Move the content by x, y
		attrs.addAttribute("", "Matrix", "Matrix", "CDATA", "1,0,0,1," + x
				+ "," + y);
		serializer.startElement("", "MatrixTransform", "", attrs);
		serializer.endElement("", "MatrixTransform", "");
		serializer.endElement("", "Canvas.RenderTransform", "");
		// All canvases created in XPSDoc need to be closed in endPage()
		openCanvases++;
	}

	/**
	 * Transforms the coordinates of the current document.
	 * 
	 * @param xx
	 *            position X point in the x-coordinate.
	 * @param xy
	 *            position X point in the y-coordinate.
	 * @param yx
	 *            position Y point in the x-coordinate.
	 * @param yy
	 *            position Y point in the y-coordinate.
	 * @param x
	 * @param y
	 * @throws SAXException
	 */
	public void transform(float xx, float xy, float yx, float yy, float x,
			float y) throws SAXException {
		serializer.startElement("", "Canvas", "", null);
		serializer.startElement("", "Canvas.RenderTransform", "", null);
		attrs.clear();
		// Every transform, translate and rotate opens a Canvas and raises openCanvases. Callers
		// close it with closeCanvas, and endPage closes whatever is left.
		attrs.addAttribute("", "Matrix", "Matrix", "CDATA", xx + "," + xy + ","
				+ yx + "," + yy + "," + x + "," + y);
		serializer.startElement("", "MatrixTransform", "", attrs);
		serializer.endElement("", "MatrixTransform", "");
		serializer.endElement("", "Canvas.RenderTransform", "");
		// All canvases created in XPSDoc need to be closed in endPage()
		openCanvases++;
	}

	/**
	 * Rotates the coordinates of the current document.
	 * 
	 * @param angle
	 *            The angle of the rotation.
	 * @throws SAXException
	 */
	public void rotate(float angle) throws SAXException {
		// The angle is in radians, as Math.cos and Math.sin expect.
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		serializer.startElement("", "Canvas", "", null);
		serializer.startElement("", "Canvas.RenderTransform", "", null);
		attrs.clear();
		// Rotation matrix: cos, sin, -sin, cos
		attrs.addAttribute("", "Matrix", "Matrix", "CDATA", cos + ","
				+ sin + "," + (-1 * sin) + "," + cos + ",0,0");
		serializer.startElement("", "MatrixTransform", "", attrs);
		serializer.endElement("", "MatrixTransform", "");
		serializer.endElement("", "Canvas.RenderTransform", "");
		// All canvases created in XPSDoc need to be closed in endPage()
		openCanvases++;
	}

	/*
	 * Opens a canvas clipped to the given rectangle; it is closed by endClip()
	 */
	public void startClip(float x1, float y1, float x2, float y2)
			throws SAXException {
		// This Canvas is not counted in openCanvases, so closeCanvases at endPage will not close
		// it. Each startClip needs its own endClip.
		serializer.startElement("", "Canvas", "", null);
		serializer.startElement("", "Canvas.Clip", "", null);
		serializer.startElement("", "PathGeometry", "", null);

		attrs.clear();
		attrs.addAttribute("", "IsClosed", "IsClosed", "CDATA", "true");
		attrs.addAttribute("", "StartPoint", "StartPoint", "CDATA", "" + x1
				+ "," + y1);
		serializer.startElement("", "PathFigure", "", attrs);

		attrs.clear();
		attrs.addAttribute("", "Points", "Points", "CDATA", "" + x1 + ","
				+ y2 + " " + x2 + "," + y2 + " " + x2 + "," + y1);
		serializer.startElement("", "PolyLineSegment", "", attrs);
		serializer.endElement("", "PolyLineSegment", "");

		serializer.endElement("", "PathFigure", "");

		serializer.endElement("", "PathGeometry", "");
		serializer.endElement("", "Canvas.Clip", "");
	}

	public void endClip() throws SAXException {
		serializer.endElement("", "Canvas", "");
	}

	public void putRectangle(float x1, float y1, float x2, float y2)
			throws SAXException {

		attrs.clear();

		attrs.addAttribute("", "Fill", "Fill", "CDATA", "#" + currentColor);
		attrs.addAttribute("", "Data", "Data", "CDATA",
				"M " + x1 + "," + y1 + " H " + x2 + " V " + y2 + " H " + x1
						+ " z");

		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	/*
	 * TODO: move to SVGImageHandler
	 */
	private String polygonPoints = "";

	public void startPolygon(float x, float y) {
		// In the abbreviated path syntax, F 1 selects the nonzero fill rule.
		polygonPoints = "F 1 M " + x + "," + y;
	}

	public void addPolygonPoint(float x, float y) {
		polygonPoints += " L " + x + "," + y;
	}

	public void addPolygonArc(float x1, float y1, float x2, float y2,
			float x3, float y3) {
		polygonPoints += " C " + x1 + "," + y1 + " " + x2 + "," + y2 + " " + x3
				+ "," + y3;
	}

	public void endPolygon() throws SAXException {
		attrs.clear();

		attrs.addAttribute("", "Fill", "Fill", "CDATA", "#" + currentColor);

		attrs.addAttribute("", "Data", "Data", "CDATA", polygonPoints + " Z");

		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void clipByPolygon() throws SAXException {
		// using value of polygonPoints
		serializer.startElement("", "Canvas", "", null);
		serializer.startElement("", "Canvas.Clip", "", null);
		serializer.startElement("", "PathGeometry", "", null);
		// Strips the "F 1 M " prefix added by startPolygon, so this must follow startPolygon. It
		// also changes polygonPoints for any later endPolygon. For example, "0,0 L 10,0 C 1,1 2,2
		// 3,3" splits into "0,0 ", " 10,0 " and " 1,1 2,2 3,3".
		polygonPoints = polygonPoints.substring("F 1 M ".length());
		String pp[] = Pattern.compile("[LC]").split(
				polygonPoints);
		attrs.clear();
		attrs.addAttribute("", "IsClosed", "IsClosed", "CDATA", "true");
		attrs.addAttribute("", "StartPoint", "StartPoint", "CDATA", pp[0]);
		serializer.startElement("", "PathFigure", "", attrs);
		for (int i = 1; i < pp.length; i++) {
			// A piece with one comma is a single line point. More commas mean the three control
			// points of a cubic curve.
			if (pp[i].indexOf(',') == pp[i].lastIndexOf(',')) {
				attrs.clear();
				attrs.addAttribute("", "Points", "Points", "CDATA", pp[i]);
				serializer.startElement("", "PolyLineSegment", "", attrs);
				serializer.endElement("", "PolyLineSegment", "");
			} else {
				attrs.clear();
				attrs.addAttribute("", "Points", "Points", "CDATA", pp[i]);
				serializer.startElement("", "PolyBezierSegment", "", attrs);
				serializer.endElement("", "PolyBezierSegment", "");
			}
		}
		serializer.endElement("", "PathFigure", "");
		serializer.endElement("", "PathGeometry", "");
		serializer.endElement("", "Canvas.Clip", "");

	}

	public void injectElement(String tagname, AttributesImpl attrs)
			throws SAXException {
		serializer.startElement("", tagname, "", attrs);
		serializer.endElement("", tagname, "");
	}

	public void openElement(String tagname, AttributesImpl attrs)
			throws SAXException {
		serializer.startElement("", tagname, "", attrs);
	}

	public void closeElement(String tagname) throws SAXException {
		serializer.endElement("", tagname, "");
	}

	/**
	 * Sets the current RGB color.
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 */
	public void setRGBColor(float red, float green, float blue) {
		String hr, hg, hb;
		// Components are expected in the range 0 to 1. For example, 0.5 gives round(127.5) = 128,
		// which is "80". Values outside that range produce a hex string that is not two digits
		// long.
		hr = Integer.toHexString(Math.round(red * 255f));
		hg = Integer.toHexString(Math.round(green * 255f));
		hb = Integer.toHexString(Math.round(blue * 255f));
		if (hr.length() < 2) {
			hr = "0" + hr;
		}
		if (hg.length() < 2) {
			hg = "0" + hg;
		}
		if (hb.length() < 2) {
			hb = "0" + hb;
		}
		currentColor = hr + hg + hb;
	}

	/**
	 * Sets the current grey scale color.
	 * 
	 * @param grey
	 */
	public void setGreyColor(float grey) {
		String hg;
		// A grey of 0.5 becomes "808080".
		hg = Integer.toHexString((int) Math.round(grey * 255f));
		if (hg.length() < 2) {
			hg = "0" + hg;
		}
		currentColor = hg + hg + hg;
	}

	/**
	 * Sets the current color from CMYK components.
	 * 
	 * @param cyan
	 * @param magenta
	 * @param yellow
	 * @param kontur
	 */
	public void setCMYKColor(float cyan, float magenta, float yellow,
			float kontur) {
		int c2r, m2g, y2b;
		// Each channel is (1 - k - ink) * 255, clamped at 0. For example, cyan 0.2 with k 0.3
		// gives 0.5 * 255 = 128, which is "80" for red.
		float blackmod = 1.0f - kontur;

		if (blackmod > cyan) {
			c2r = Math.round((blackmod - cyan) * 255f);
		} else {
			c2r = 0;
		}

		if (blackmod > magenta) {
			m2g = Math.round((blackmod - magenta) * 255f);
		} else {
			m2g = 0;
		}

		if (blackmod > yellow) {
			y2b = Math.round((blackmod - yellow) * 255f);
		} else {
			y2b = 0;
		}
		String hr, hg, hb;
		hr = Integer.toHexString(c2r);
		hg = Integer.toHexString(m2g);
		hb = Integer.toHexString(y2b);
		if (hr.length() < 2) {
			hr = "0" + hr;
		}
		if (hg.length() < 2) {
			hg = "0" + hg;
		}
		if (hb.length() < 2) {
			hb = "0" + hb;
		}
		currentColor = hr + hg + hb;
	}

	public void beginPage(int pageNumber, float width, float height)
			throws SAXException {

		// Per-page state is reset here, so addPageRel and putAnchor must not be called before the
		// first beginPage.
		CurrentPageRels = new Hashtable();

		// The font selection does not carry over between pages. Text printed before the next
		// selectFont on this page is silently dropped.
		currentXPSFont = "";
		currentPage = new Integer(pageNumber);
		if (pageNumber > maxPageNumber) {
			maxPageNumber = pageNumber;
		}

		openCanvases = 0;
		PageTargets = new Stack();

		// A ZipOutputStream holds only one open entry. Everything serialized until endPage goes
		// into this page part, which is why images, fonts and the dictionary are collected and
		// written only in endDocument.
		addXPSFile(documentPrefix + pagesPrefix + pageNumber + ".fpage");
		serializer.startDocument();
		// We won't use namespaces => no prefix needed

		// Next comes FixedPage element, we must have it on every page
		attrs.clear();

		attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
				"http://schemas.microsoft.com/xps/2005/06");
		attrs.addAttribute("", "xml:lang", "xml:lang", "CDATA", "en-us");

		attrs.addAttribute("", "Width", "Width", "CDATA", width + "");
		attrs.addAttribute("", "Height", "Height", "CDATA", height + "");

		// CustomResourceDictionary namespaces, Name, RestrictedFont.
		// Language - we don't write it

		serializer.startElement("", "FixedPage", "", attrs);

		attrs.clear();
		serializer.startElement("", "FixedPage.Resources", "", attrs);

		attrs.addAttribute("", "Source", "Source", "CDATA", "/"
				+ resourceDictPath);
		serializer.startElement("", "ResourceDictionary", "", attrs);
		serializer.endElement("", "ResourceDictionary", "");

		serializer.endElement("", "FixedPage.Resources", "");

		attrs.clear();
	}

	public void endPage() throws SAXException {

		// Closes the .fpage file of the current page

		closeCanvases();

		serializer.endElement("", "FixedPage", "");

		serializer.endDocument();
		endXPSFile();

		// The dictionary is referenced from every page, so each page gets a relationship to it.
		addPageRel(this.resourceDictPath);
		// Relationships are kept in Hashtable and written at the end of
		// the document

		Targets.put(currentPage, PageTargets);

		PagesRels.put(currentPage, CurrentPageRels);
	}

	public void closeCanvases() throws SAXException {
		// The loop bound is copied into stop first, because closeCanvas() decrements openCanvases
		// on every pass. Comparing i against the live counter would stop halfway: with 4 open
		// canvases it would close only 2 (i=0 with 4 left, i=1 with 3, then i=2 is not below 2).
		for (int i = 0, stop = openCanvases; i < stop; i++) {
			closeCanvas();
		}
	}

	public void closeCanvas() throws SAXException {
		serializer.endElement("", "Canvas", "");
		openCanvases--;
	}

	public int getOpenCanvasesCount() {
		return openCanvases;
	}

	/*
	 * Writes all document-level parts of the package and closes it
	 */
	public void endDocument() throws SAXException {
		try {

			// The order of these steps matters. writeDocPages fills EmptyPages, so writeEmptyPages
			// has to come after it. The empty pages then add entries to PagesRels through endPage,
			// so writePagesRels has to come last. Bookmarks need every anchor already in
			// TargetNames, and fonts need the glyph usage of every page.
			writeContentTypes();

			/* writes fixedDocumentSequence */
			writeFixedDocSeq();

			/* writes fixedDocument with PageContent elements */
			writeDocPages();

			writeBookmarks();

			writeDocRels(); // There is only one document in the package

			writeResourceDict();
			writeImages();

			writeFonts();

			// These pages run through beginPage and endPage after writeDocPages has already listed
			// them. Their entries in Targets are therefore never read again.
			writeEmptyPages();

			writePagesRels();

			// Flush the output stream before closing
			XPSStream.flush();

			XPSStream.close();
		} catch (IOException e) {
			errorHandler.error("Cannot close document: " + e);
		}

	}

	/**
	 * Write pages from {PagesNumbers} list of pages that were not created as
	 * all their content was invisible or bad, so time to create them with void.
	 * 
	 * If faulty pages don't exist, this function simply doesn't do anything
	 * 
	 * @throws SAXException
	 */
	private void writeEmptyPages() throws SAXException {
		while (EmptyPages.length() != 0) {
			// Pages are emitted in stack order, each as a bare 48 by 48 FixedPage that references
			// the resource dictionary.
			beginPage(((Integer) EmptyPages.pop()).intValue(), 48, 48);
			endPage();
		}
	}

	private void writeContentTypes() throws SAXException {
		addXPSFile("[Content_Types].xml");
		serializer.startDocument();

		attrs.clear();
		attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
				"http://schemas.openxmlformats.org/package/2006/content-types");

		serializer.startElement("", "Types", "", attrs);
		// If number of XPS member files of a type passes some limit, instead of
		// Default element Override elements may be used - pointing to the
		// concrete file: <Override ContentType=/>, <PartName=/>, <Override/>.

		// The rest are defaults
		writeContentType("png", "image/png");
		writeContentType("odttf", "application/vnd.ms-package.obfuscated-"
				+ "opentype");
		writeContentType("fdoc",
				"application/vnd.ms-package.xps-fixeddocument+xml");
		writeContentType("rels",
				"application/vnd.openxmlformats-package.relationships+xml");
		writeContentType("xml", "application/xml");
		writeContentType("fdseq",
				"application/vnd.ms-package.xps-fixeddocumentsequence+xml");
		writeContentType("fpage",
				"application/vnd.ms-package.xps-fixedpage+xml");
		writeContentType("struct",
				"application/vnd.ms-package.xps-documentstructure+xml");
		writeContentType("dict",
				"application/vnd.ms-package.xps-resourcedictionary+xml");
		writeContentType("jpeg", "image/jpeg");
		writeContentType("jpg", "image/jpeg");
		writeContentType("tiff", "image/tiff");
		writeContentType("tif", "image/tiff");

		serializer.endElement("", "Types", "");
		serializer.endDocument();

		endXPSFile();
	}

	/**
	 * Writes a Default content type entry for the given extension.
	 * 
	 * @param ext
	 *            extension (without a preceding '.')
	 * @param ESP
	 *            content type of the extension
	 */
	public void writeContentType(String ext, String ESP) throws SAXException {
		attrs.clear();
		attrs.addAttribute("", "Extension", "Extension", "CDATA", ext);
		attrs.addAttribute("", "ContentType", "ContentType", "CDATA", ESP);
		serializer.startElement("", "Default", "", attrs);
		serializer.endElement("", "Default", "");
	}

	public void writeFixedDocSeq() throws SAXException {
		addXPSFile("FixedDocumentSequence.fdseq");
		serializer.startDocument();

		attrs.clear();
		attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
				"http://schemas.microsoft.com/xps/2005/06");
		// Fill it with the only "DocumentReference" element
		serializer.startElement("", "FixedDocumentSequence", "", attrs);

		attrs.clear();
		attrs.addAttribute("", "Source", "Source", "CDATA",
				"Documents/1/" + fixedDocument);
		serializer.startElement("", "DocumentReference", "", attrs);
		serializer.endElement("", "DocumentReference", "");

		serializer.endElement("", "FixedDocumentSequence", "");
		serializer.endDocument();
		endXPSFile();
	}

	/**
	 * Writes links to all pages of the document.
	 * 
	 * @throws SAXException
	 */
	public void writeDocPages() throws SAXException {
		addXPSFile(documentPrefix + fixedDocument);
		serializer.startDocument();

		attrs.clear();
		attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
				"http://schemas.microsoft.com/xps/2005/06");
		serializer.startElement("", "FixedDocument", "", attrs);

		// startElement, then add a bunch of PageContent elements and then
		// endElement. Do it this way:
		for (int i = 1; i <= maxPageNumber; i++) {
			// Pages are numbered from 1. Any number up to the highest begun page that was never
			// begun gets a PageContent and is queued as an empty page.
			mentionPage(new Integer(i));
		}

		serializer.endElement("", "FixedDocument", "");
		serializer.endDocument();
		endXPSFile();
	}

	/**
	 * Each page must be mentioned exactly once in the fixedDocument.
	 * 
	 * @throws SAXException
	 */
	public void mentionPage(Integer pageIndex) throws SAXException {
		// Targets gets an entry, even an empty stack, for every page that reached endPage. Its
		// absence is what marks a page as never written.
		if (Targets.containsKey(pageIndex)) {
			attrs.clear();
			attrs.addAttribute("", "Source", "Source", "CDATA", pagesPrefix
					+ pageIndex + ".fpage");
			serializer.startElement("", "PageContent", "", attrs);
			PageTargets = (Stack) Targets.get(pageIndex);
			if (PageTargets.length() > 0) {
				attrs.clear();
				serializer.startElement("", "PageContent.LinkTargets", "",
						attrs);
				// Popping consumes the stored stack, so link targets are listed in reverse order
				// of placement, and this method can run only once per page.
				while (PageTargets.length() != 0) {
					attrs.clear();
					attrs.addAttribute("", "Name", "Name", "CDATA", ""
							+ PageTargets.pop());
					serializer.startElement("", "LinkTarget", "", attrs);
					serializer.endElement("", "LinkTarget", "");
				}
				serializer.endElement("", "PageContent.LinkTargets", "");
			}
			serializer.endElement("", "PageContent", "");
		} else {
			attrs.clear();
			attrs.addAttribute("", "Source", "Source", "CDATA", pagesPrefix
					+ pageIndex + ".fpage");
			serializer.startElement("", "PageContent", "", attrs);
			serializer.endElement("", "PageContent", "");
			EmptyPages.push(pageIndex);
		}
	}

	/**
	 * Write the package root relationship file. As there is just one document,
	 * only the relationship to the FixedDocumentSequence is written
	 * 
	 * @throws SAXException
	 */
	public void writeDocRels() throws SAXException {
		addXPSFile(docRelsName);
		serializer.startDocument();

		// TODO: Static (all XPS files)
		attrs.clear();
		attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
				"http://schemas.openxmlformats.org/package/2006/relationships");
		serializer.startElement("", "Relationships", "", attrs);

		writeDocRel("http://schemas.microsoft.com/xps/2005/06"
				+ "/fixedrepresentation", "/FixedDocumentSequence.fdseq",
				"R9f24b890c07d46f7");

		serializer.endElement("", "Relationships", "");
		serializer.endDocument();

		endXPSFile();
	}

	public void writeDocRel(String relType, String relTarget, String relID)
			throws SAXException {
		attrs.clear();
		attrs.addAttribute("", "Type", "Type", "CDATA", relType);
		attrs.addAttribute("", "Target", "Target", "CDATA", relTarget);
		attrs.addAttribute("", "Id", "Id", "CDATA", relID);
		serializer.startElement("", "Relationship", "", attrs);
		serializer.endElement("", "Relationship", "");
	}

	/*
	 * Writes the relationship files of all pages collected in PagesRels
	 */
	private void writePagesRels() throws SAXException {
		Enumeration en = PagesRels.keys();
		while (en.hasMoreElements()) {
			Integer pageNumber = (Integer) en.nextElement();
			// CurrentPageRels is reused to pass each page's table to writePageRels.
			CurrentPageRels = (Hashtable) PagesRels.get(pageNumber);
			writePageRels(pageNumber.intValue());
		}
	}

	private void writePageRels(int pageNumber) throws SAXException {
		addXPSFile(pageRelsPrefix + pageNumber + ".fpage.rels");
		serializer.startDocument();

		attrs.clear();

		attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
				"http://schemas.openxmlformats.org/package/2006/relationships");
		serializer.startElement("", "Relationships", "", attrs);

		// Relationship IDs are taken from a counter shared by all pages
		Enumeration en = CurrentPageRels.keys();
		while (en.hasMoreElements()) {
			// The counter is shared by all pages, so relationship IDs are unique across the
			// package. With two resources on page 1 and one on page 2 they come out as res1, res2
			// and res3, in whatever order the Hashtables enumerate.
			resourceID++;
			writePageRel((String) en.nextElement(), resourceID + "");
		}

		serializer.endElement("", "Relationships", "");
		serializer.endDocument();

		endXPSFile();
	}

	private void writePageRel(String resource, String resID)
			throws SAXException {
		attrs.clear();
		attrs.addAttribute("", "Type", "Type", "CDATA",
				"http://schemas.microsoft.com/xps/2005/06/required-resource");
		attrs.addAttribute("", "Id", "Id", "CDATA", "res" + resID);
		attrs.addAttribute("", "Target", "Target", "CDATA", "/" + resource);
		serializer.startElement("", "Relationship", "", attrs);
		serializer.endElement("", "Relationship", "");
	}

	public boolean isImageTypeSupported(String mimetype) {
		return Mimes.containsKey(mimetype);
	}

	/**
	 * Registers an SVG image for the resource dictionary and returns its
	 * resource key
	 */
	private String cacheVectorImage(Image image) {

		if (!SVGImages.containsKey(image)) {
			SVGImageHandler imageHandler = new SVGImageHandler("svg"
					+ svgResources);
			SVGImages.put(image, imageHandler);
			svgResources++;
		}

		// One handler per distinct Image, as equality in the Hashtable defines it. Later uses
		// return the same key.
		return ((SVGImageHandler)SVGImages.get(image)).getID();
	}

	/**
	 * Registers an XEPout image by its location for the resource dictionary
	 * and returns its resource key. The file is parsed again when the
	 * dictionary is written
	 */
	private String cacheVectorImage(URLSpec imageAddress) {

		if (!XEPImages.containsKey(imageAddress)) {
			// Keyed by URLSpec equality, so repeated locations share one dictionary entry.
			XEPImages.put(imageAddress, "xep" + xepResources);
			xepResources++;
		}

		return (String) XEPImages.get(imageAddress);
	}

	/*
	 * Registers the image as a package part and returns its path, or an empty
	 * string if the MIME type is not supported
	 */
	private String addImage(Image image, String mimetype) {

		if (!Images.containsKey(image)) {

			if (!Mimes.containsKey(mimetype)) {
				return "";
			}
			// The IDs start at 1, so the first PNG becomes Resources/Images/Image1.png. The same
			// Image object reused on later pages keeps its single part but adds a relationship on
			// each of those pages.
			imageID++;

			String imageFullName = imagesPrefix + "Image" + imageID + "."
					+ Mimes.get(mimetype);

			Images.put(image, imageFullName);

			// Every page that shows the image needs its own required-resource relationship,
			// including pages after the first.
			addPageRel(imageFullName);
			return imageFullName;
		} else {
			addPageRel((String) Images.get(image));
			return (String) Images.get(image);
		}
	}

	private void addPageRel(String imageFullName) {
		if (!CurrentPageRels.containsKey(imageFullName)) {
			// Only the keys are used. The value is a placeholder, and a repeated path is stored
			// once.
			CurrentPageRels.put(imageFullName, new Integer(0));
		}
	}

	private void writeImages() {
		Image image;
		String imageLocation;
		InputStream inputStream = null;
		Enumeration en = Images.keys();
		while (en.hasMoreElements()) {
			// A failing image is reported and skipped, and the remaining images are still written.
			try {
				image = (Image) en.nextElement();
				imageLocation = (String) Images.get(image);
				inputStream = image.openImageStream();

				addXPSFile(imageLocation);
				copyData(inputStream);
				inputStream.close();

				endXPSFile();
			} catch (Exception e) {

				errorHandler.error("Cannot add image: " + e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
					inputStream = null;
				}
			}
		}
	}

	/**
	 * Writes the document outline.
	 */
	public void writeBookmarks() throws SAXException {
		try {
			organizeBookmarks();
			if (RootBookmarks.length() > 0) {
				// The structure part and its relationship file are written only when at least one
				// top-level bookmark exists.
				addXPSFile(documentPrefix + bookmarksXPSPath);
				serializer.startDocument();
				attrs.clear();
				attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
						"http://schemas.microsoft.com/xps/2005/06/"
								+ "documentstructure");
				serializer.startElement("", "DocumentStructure", "", attrs);
				attrs.clear();
				serializer.startElement("", "DocumentStructure.Outline", "",
						attrs);
				attrs.addAttribute("", "xml:lang", "xml:lang", "CDATA", "en-US");
				serializer.startElement("", "DocumentOutline", "", attrs);
				writeBookmarksList(RootBookmarks, 1);
				serializer.endElement("", "DocumentOutline", "");
				serializer.endElement("", "DocumentStructure.Outline", "");
				serializer.endElement("", "DocumentStructure", "");
				serializer.endDocument();
				endXPSFile();

				addXPSFile(bookmarksRels);

				serializer.startDocument();

				attrs.clear();
				attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
						"http://schemas.openxmlformats.org/"
								+ "package/2006/relationships");
				serializer.startElement("", "Relationships", "", attrs);

				// The relative target resolves against Documents/1/, the folder of
				// FixedDocument.fdoc.
				writeDocRel("http://schemas.microsoft.com/"
						+ "xps/2005/06/documentstructure", bookmarksXPSPath,
						"Ridbookmarks1");

				serializer.endElement("", "Relationships", "");
				serializer.endDocument();
				endXPSFile();
			}
		} catch (Exception e) {
			errorHandler.error("Cannot write bookmark: " + e);
		}

	}

	public void writeResourceDict() throws SAXException {
		SVGImageHandler imageHandler;
		addXPSFile(resourceDictPath);
		serializer.startDocument();

		attrs.clear();

		attrs.addAttribute("", "xmlns", "xmlns", "CDATA",
				"http://schemas.microsoft.com/xps/2005/06");
		attrs.addAttribute("", "xmlns:x", "xmlns:x", "CDATA",
				"http://schemas.microsoft.com/xps/2005/06/"
						+ "resourcedictionary-key");
		serializer.startElement("", "ResourceDictionary", "", attrs);
		attrs.clear();
		Enumeration en = SVGImages.keys();
		while (en.hasMoreElements()) {
			try {
				VectorImage image = (VectorImage) en.nextElement();
				imageHandler = (SVGImageHandler) SVGImages.get(image);
				imageHandler.write(image.getImageTree(), this, SCALE);

			} catch (Exception e) {
				errorHandler.error("Error embedding SVG image: " + e);
			}
		}

		attrs.clear();
		en = XEPImages.keys();

		while (en.hasMoreElements()) {
			try {
				URLSpec image = (URLSpec) en.nextElement();
				// Each XEPout image becomes a keyed Canvas whose content is produced by parsing
				// the file again.
				attrs.addAttribute("", "x:Key", "x:Key", "CDATA",
						(String) XEPImages.get(image));
				serializer.startElement("", "Canvas", "", attrs);
				writeXEPoutImageData(image);
				serializer.endElement("", "Canvas", "");
				attrs.clear();

			} catch (Exception e) {
				errorHandler.error("Error embedding XEP image: " + e);
			}
		}

		serializer.endElement("", "ResourceDictionary", "");
		serializer.endDocument();
		endXPSFile();
	}

	private void writeBookmarksList(List bookmarkList, int level)
			throws SAXException {
		Enumeration en = bookmarkList.elements();
		while (en.hasMoreElements()) {
			Bookmark attempt = (Bookmark) en.nextElement();
			writeBookmark(attempt, level);
			// Entries are written depth-first as a flat list, and nesting is expressed only
			// through OutlineLevel, starting at 1.
			writeBookmarksList(attempt.children, level + 1);
		}
	}

	private void writeBookmark(Bookmark attempt, int level)
			throws SAXException {
		attrs.clear();
		attrs.addAttribute("", "OutlineLevel", "OutlineLevel", "CDATA", ""
				+ level);
		attrs.addAttribute("", "Description", "Description", "CDATA",
				attempt.label);
		if (attempt.isExternal) {
			attrs.addAttribute("", "OutlineTarget", "OutlineTarget", "CDATA",
					attempt.target);
		} else {
			// The lookup needs every anchor placed, so this runs from endDocument.
			if (TargetNames.containsKey(attempt.target)) {
				attrs.addAttribute("", "OutlineTarget", "OutlineTarget",
						"CDATA", "../" + fixedDocument + "#"
								+ (String) TargetNames.get(attempt.target));
			} else {
				errorHandler.error("Bookmark \"" + attempt.label + "\" "
						+ "(ID=" + attempt.id + ") points to a missing "
						+ "destination: \"" + attempt.origdst + "\" on page "
						+ attempt.pageNumber);
				attrs.addAttribute("", "OutlineTarget", "OutlineTarget",
						"CDATA", "../" + fixedDocument + "#" + attempt.target);
			}
		}
		serializer.startElement("", "OutlineEntry", "", attrs);
		serializer.endElement("", "OutlineEntry", "");
	}

	/*
	 * Writes all fonts used in the document as obfuscated package parts
	 */
	private void writeFonts() {

		Enumeration en = Fonts.keys();
		FontRecord currentFont = null;

		while (en.hasMoreElements()) {

			currentFont = (FontRecord) en.nextElement();
			writeFont(currentFont);

		}

	}

	private void writeFont(FontRecord fontRecord) {

		byte obfuscationKey[] = (byte[]) FontGUIDs.get(fontRecord);
		String fontLocation = (String) Fonts.get(fontRecord);

		// If the font is subsetted, write is done in other method
		if (fontRecord.subset) {
			writeSubsettedFont(fontRecord, obfuscationKey, fontLocation);
			return;
		}

		InputStream input = null;

		try {
			input = fontRecord.openFontStream();
			addXPSFile(fontLocation);

			// The first 32 bytes are XORed with the GUID key
			byte buffer[] = new byte[32];
			// The 32 bytes are XORed and written whatever count read() returns.
			input.read(buffer, 0, buffer.length);
			// Same rule as the subset stream: the 16-byte key is applied twice, to bytes 0 to 15
			// and to bytes 16 to 31. The rest of the file is copied unchanged by copyData.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 16; j++) {
					buffer[j + i * 16] ^= obfuscationKey[j];
				}
			}
			XPSStream.write(buffer);

			copyData(input);

			input.close();
			endXPSFile();

		} catch (IOException exception) {
			errorHandler.error("Cannot embed font: " + exception);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
		}

	}

	/**
	 * Writes a subsetted font.
	 */
	private void writeSubsettedFont(FontRecord fontRecord, byte obfuscationKey[],
			String fontLocation) {
		try {
			addXPSFile(fontLocation);

			// This wrapper is never closed here. Closing a FilterOutputStream also closes the
			// underlying stream, which is the zip stream itself.
			XPSFontObfuscatorStream stream = new XPSFontObfuscatorStream(
					XPSStream, obfuscationKey);

			// The descriptor exists only for records that U28 saw through selectFont. The subset
			// can only be built after all pages are written and glyph usage is complete.
			FontDescriptor fontDescriptor = (FontDescriptor) u28.fontStateTable
					.get(fontRecord);
			Metric metric = fontDescriptor.record.getMetric();

			byte guid[] = (byte[]) FontGUIDs.get(fontRecord);

			switch (fontDescriptor.record.datatype) {
				case 2:
					int maxGlyphIndex = 0x08000;

					try {
						SeekableInput fontStream = fontDescriptor.record
								.openSeekableFontStream();
						try {
							TTFont font = new TTFont(fontStream,
									fontDescriptor.record.subfont);

							// Scans every 16-bit character code and adds the glyph of each one U28
							// marked as used while text was printed.
							for (int c = 0; c < 0x010000; c++) {
								if (fontDescriptor.used.checkGlyph((char) c)) {
									CharMetrics cm = (CharMetrics) metric.uniTable
											.get((char) c);
									if (cm != null) {
										font.addGlyph(cm.c);
									}
								}
							}

							font.createSubsetTables();

							int position = 0;
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							os.write(font.createSubsetHeader());

							// write subset of each table, aligned to 4 bytes
							for (Enumeration en = font.tableslist.keys(); en
									.hasMoreElements();) {
								// The padding test reads as (os.size() + position) & 3, since +
								// binds tighter than &; 0003 is octal 3. It appends zero bytes
								// until the running offset is a multiple of 4. For example,
								// position 12 plus 6 buffered bytes gives 18 & 3 = 2, so two zeros
								// are added to reach 20.
								for (; (os.size() + position & 0003) > 0; os
										.write(0)) {
								}

								// position counts every byte already handed to the stream.
								// Together with the bytes still buffered in os, it gives the
								// absolute offset the padding rule is measured against.
								position += os.size();
								stream.write(os.toByteArray());
								os = new ByteArrayOutputStream();

								// The pending buffer (the header on the first pass, otherwise the
								// previous table) is flushed before this table is read. Each table
								// therefore starts on a 4-byte boundary, and the last table is
								// flushed after the loop without padding.
								String tagname = (String) en.nextElement();

								if (tagname.equals("loca")) {
									os.write(font.loca);
									continue;
								}
								if (tagname.equals("glyf")) {
									int pos = 0;
									for (int c = 0; c < font.numGlyphs; c++) {
										int len = 0;
										if (font.used.checkGlyph((char) c)) {
											// A glyph's length is the gap between consecutive
											// offsets, so glyphoffsets must hold numGlyphs + 1
											// entries. Glyphs not marked as used are skipped and
											// add nothing to the glyf data.
											len = (int) (font.glyphoffsets[c + 1] - font.glyphoffsets[c]);

											// The previous glyph is flushed before the next one is
											// buffered, so os never holds more than one glyph.
											if (os.size() != 0) {
												position += os.size();
												stream.write(os.toByteArray());
												os = new ByteArrayOutputStream();
											}
											os.write(font.glyphdata,
													(int) font.glyphoffsets[c],
													len);
										}
									}
									continue;
								}
								if (tagname.equals("hmtx")) {
									os.write(font.hmtx);
									continue;
								}
								if (tagname.equals("vmtx")) {
									os.write(font.vmtx);
									continue;
								} else {
									os.write((byte[]) font.tables.get(tagname));
									continue;
								}
							}

							// Flushes the last table, which the loop filled but did not write.
							stream.write(os.toByteArray());
						} finally {
							fontStream.close();
						}
					} catch (IOException e) {
						errorHandler.exception("Broken font file '"
								+ fontDescriptor.record.fontfile + "'.", e);
					}

					break;

				case 3:
				case 4: {
					SeekableInput fontStream = fontDescriptor.record
							.openSeekableFontStream();
					byte cff_data[] = new byte[(int) ((TTMetric) metric).cff_length];
					fontStream.seek(((TTMetric) metric).cff_offset);
					fontStream.readFully(cff_data);

					SeekableByteArrayInputStream cff_stream = new SeekableByteArrayInputStream(
							cff_data);
					try {
						CFFFont cff = new CFFFont(cff_stream,
								((TTMetric) metric).getCFFMetric());

						// Characters without an entry in uniTable are skipped here, so a used
						// character with no metrics adds no glyph.
						for (int c = 0; c < 0x10000; c++) {
							if (fontDescriptor.used.checkGlyph((char) c)) {
								CharMetrics cm = (CharMetrics) metric.uniTable
										.get((char) c);
								if (cm != null) {
									cff.addGlyph(cm.c);
								}
							}
						}

						byte subset[] = cff.createSubset();

						// readFully left the stream just past the CFF block. TTFont has to read
						// from the start of the file, so the position is rewound first.
						fontStream.seek(0L);
						TTFont font = new TTFont(fontStream,
								fontDescriptor.record.subfont);
						// The tag has a trailing space, so it is four characters long. The subset
						// replaces the full CFF table before the tables are written out.
						font.tables.put("CFF ", subset);
						int position = 0;
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// table headers go first
						os.write(font.createSubsetHeader(true));

						// write subset of each table, aligned to 4 bytes
						for (Enumeration en = font.tableslist.keys(); en
								.hasMoreElements();) {
							for (; (os.size() + position & 0003) > 0; os
									.write(0)) {
							}

							position += os.size();
							stream.write(os.toByteArray());
							os = new ByteArrayOutputStream();

							String tagname = (String) en.nextElement();
							os.write((byte[]) font.tables.get(tagname));
						}

						stream.write(os.toByteArray());
					} catch (Exception e) {
						errorHandler.exception("Broken font file '"
								+ fontDescriptor.record.fontfile + "'.", e);
					} finally {
						cff_stream.close();
						fontStream.close();
					}

					break;
				}
				default:
					errorHandler.error("Unsupported font type in "
							+ "XPSDocument.writefont() for font "
							+ fontDescriptor.record.getMetric().fontName);
			}

			endXPSFile();

		} catch (IOException exception) {
			errorHandler.error("Cannot embed font: " + exception);
		}

	}

	/*
	 * Copies the data from the specified stream to the current zipped file
	 */
	private void copyData(InputStream inputStream) throws IOException {
		int bufSize = 8192;
		int j = 0;
		byte buffer[] = new byte[bufSize];
		// Copies until read() signals end of stream with -1.
		while ((j = inputStream.read(buffer, 0, buffer.length)) > 0) {
			XPSStream.write(buffer, 0, j);
		}
	}

	/*
	 * Generates a random 16-byte GUID
	 */
	private byte[] getGUID() {
		byte bytes[] = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}

	private String GUID2String(byte bytes[]) {
		// Lists the key bytes from last to first, grouped 4-2-2-2-6 into the 8-4-4-4-12 hex digit
		// layout. The XOR in writeFont uses the bytes in natural order, so the two orders must not
		// be changed independently.
		return "" + b2hex(bytes[15]) + b2hex(bytes[14]) + b2hex(bytes[13])
				+ b2hex(bytes[12]) + "-" + b2hex(bytes[11]) + b2hex(bytes[10])
				+ "-" + b2hex(bytes[9]) + b2hex(bytes[8]) + "-" + b2hex(bytes[7])
				+ b2hex(bytes[6]) + "-" + b2hex(bytes[5]) + b2hex(bytes[4])
				+ b2hex(bytes[3]) + b2hex(bytes[2]) + b2hex(bytes[1])
				+ b2hex(bytes[0]);
	}

	private static char toHexDigit(int n) {
		if (0 <= n && n <= 9) {
			return (char) ('0' + n);
		} else {
			// Expects 0 to 15. Values 10 to 15 become the lowercase letters a to f.
			return (char) ('a' + (n - 10));
		}
	}

	private static String b2hex(byte b) {

		StringBuffer mResult = new StringBuffer();
		// A byte is sign-extended to int before >>>, so the mask keeps only the high nibble. For
		// (byte)0xAF, which is -81, the result is 10 ('a') then 15 ('f'), giving "af".
		mResult.append(toHexDigit((b >>> 4) & 15));
		mResult.append(toHexDigit(b & 15));
		return "" + mResult;

	}

	/**
	 * A target name is unique only within its page. Let's make the target
	 * name unique within the document by prepending the current page number
	 * to the target name set in XSL FO code.
	 */
	private String normalizeTargetName(String targetName) {
		// Target names given in XSL FO are made unique per page. For example, "intro" on page 3
		// becomes the key "page3intro" and is emitted as "page3targetN". A name reserved earlier
		// by a link or bookmark is reused, so references made before the anchor still resolve.
		String finalTargetName = "page" + currentPage + targetName;
		if (!TargetNames.containsKey(finalTargetName)) {
			if (MissingDestinations.containsKey(finalTargetName)) {
				TargetNames.put(finalTargetName,
						(String) MissingDestinations.get(finalTargetName));
				MissingDestinations.remove(finalTargetName);
			} else {
				TargetNames.put(finalTargetName, "page" + currentPage
						+ "target" + targetNumber);
				targetNumber++;
			}
			return (String) TargetNames.get(finalTargetName);
		} else {
			// An empty name means this key was already placed, and putAnchor then writes nothing.
			return "";
		}
	}

	public void addResource(String resourcePathName) {
		try {
			if (!Resources.containsKey(resourcePathName)) {
				int j = 0;
				int bufSize = 8192;
				byte buffer[] = new byte[bufSize];

				// putNextEntry closes whatever entry is active. Calling this between beginPage and
				// endPage would cut the current page part short.
				addXPSFile(resourcesPrefix + resourcePathName);

				// The file is read from the given local path and stored under Resources/ with that
				// same path.
				FileInputStream stream = new FileInputStream(resourcePathName);

				while ((j = stream.read(buffer, 0, buffer.length)) > 0) {
					XPSStream.write(buffer, 0, j);
				}

				stream.close();
				endXPSFile();

				// The stored GUID only marks the path as already added. A repeated path writes
				// nothing.
				Resources.put(resourcePathName, getGUID());
			}
		} catch (IOException e) {
			errorHandler.error("Cannot add resource: " + e);
		}
	}

	public void svgPath(String path, String fill, String stroke,
			float strokeWidth) throws SAXException {
		attrs.clear();
		attrs.addAttribute("", "Data", "Data", "CDATA", path);
		svgSetFillStroke(fill, stroke);
		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA", ""
				+ strokeWidth);
		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void svgRect(float x1, float y1, float width, float height,
			String fill, String stroke, float strokeWidth) throws SAXException {

		attrs.clear();
		// Lowercase h and v are relative moves, and H returns to x1 as an absolute value. For
		// example, x1 = 10 and width 5 go to 15 and then back to 10.
		attrs.addAttribute("", "Data", "Data", "CDATA", "M " + x1
				+ "," + y1 + " h " + width + " v " + height
				+ " H " + x1 + " z");
		svgSetFillStroke(fill, stroke);
		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA",
				strokeWidth + "");
		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void svgSetFillStroke(String fill, String stroke)
			throws SAXException {
		// An empty string leaves the attribute out. The attributes are appended to attrs, so the
		// caller must clear attrs first.
		if (!fill.equals("")) {
			attrs.addAttribute("", "Fill", "Fill", "CDATA", fill);
		}

		if (!stroke.equals("")) {
			attrs.addAttribute("", "Stroke", "Stroke", "CDATA", stroke);
		}
	}

	public void svgLine(float x1, float y1, float x2, float y2,
			String fill, String stroke, float strokeWidth) throws SAXException {
		attrs.clear();
		attrs.addAttribute("", "Data", "Data", "CDATA", "M " + x1
				+ "," + y1 + " L " + x2 + "," + y2);

		svgSetFillStroke(fill, stroke);

		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA",
				"" + strokeWidth);

		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void svgCircle(float cx, float cy, float radius, String fill,
			String stroke, float strokeWidth) throws SAXException {

		attrs.clear();
		// A circle is drawn as two half arcs from the leftmost point to the rightmost and back. A
		// single arc whose start and end are the same point would draw nothing.
		attrs.addAttribute("", "Data", "Data", "CDATA", "M " + (cx - radius)
				+ "," + cy + " A " + radius + "," + radius + " 0 0 1 "
				+ (cx + radius) + "," + cy + " A " + radius + "," + radius
				+ " 0 0 1 " + (cx - radius) + "," + cy + " z");

		svgSetFillStroke(fill, stroke);

		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA",
				"" + strokeWidth);

		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void svgEllipse(float cx, float cy, float radiusX, float radiusY,
			String fill, String stroke, float strokeWidth) throws SAXException {

		attrs.clear();
		attrs.addAttribute("", "Data", "Data", "CDATA", "M " + (cx - radiusX)
				+ "," + cy + " A " + radiusX + "," + radiusY + " 0 0 1 "
				+ (cx + radiusX) + "," + cy + " A " + radiusX + "," + radiusY
				+ " 0 0 1 " + (cx - radiusX) + "," + cy + " z");

		svgSetFillStroke(fill, stroke);

		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA",
				"" + strokeWidth);

		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void svgPolygon(String firstPoint, String points, String fillColor,
			String strokeColor, float strokeWidth) throws SAXException {

		attrs.clear();
		attrs.addAttribute("", "Data", "Data", "CDATA", "M " + firstPoint
				+ " L " + points + " z");

		svgSetFillStroke(fillColor, strokeColor);

		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA",
				"" + strokeWidth);

		serializer.startElement("", "Path", "", attrs);
		serializer.endElement("", "Path", "");
	}

	public void svgPolyline(String startPoint, String points,
			String fillColor, String strokeColor, float strokeWidth)
			throws SAXException {

		attrs.clear();

		svgSetFillStroke(fillColor, strokeColor);

		attrs.addAttribute("", "StrokeThickness", "StrokeThickness", "CDATA",
				"" + strokeWidth);

		serializer.startElement("", "Path", "", attrs);
		attrs.clear();
		serializer.startElement("", "Path.Data", "", attrs);
		serializer.startElement("", "PathGeometry", "", attrs);
		attrs.addAttribute("", "StartPoint", "StartPoint", "CDATA", startPoint);
		serializer.startElement("", "PathFigure", "", attrs);

		attrs.clear();
		attrs.addAttribute("", "Point", "Points", "CDATA", points);
		serializer.startElement("", "PolyLineSegment", "", attrs);
		serializer.endElement("", "PolyLineSegment", "");

		serializer.endElement("", "PathFigure", "");
		serializer.endElement("", "PathGeometry", "");
		serializer.endElement("", "Path.Data", "");
		serializer.endElement("", "Path", "");

		/*
		 * <Path Fill=<arg>
		 * 
		 * Stroke=<arg> StrokeThickness> <Path.Data> <PathGeometry> <PathFigure
		 * StartPoint=<From First>> <PolyLineSegment/> </PathFigure>
		 * </PathGeometry> </Path.Data> </Path>
		 */
	}

	// -------------------------------------------------------------------

	/*
	 * Output stream that XORs the first 32 bytes with the GUID key
	 */
	protected class XPSFontObfuscatorStream extends FilterOutputStream {
		private int bytesProcessed = 0;
		private byte guidArray[] = null;
		private OutputStream outStream = null;

		public XPSFontObfuscatorStream(OutputStream stream, byte guid[]) {
			super(stream);
			guidArray = guid;
			outStream = stream;
		}

		public void write(byte buf[]) throws IOException {
			// While the first 32 bytes are still pending, the whole array goes byte by byte
			// through write(int). A buffer that straddles the 32-byte limit is therefore XORed
			// only up to the limit.
			if (bytesProcessed < 32) {
				for (int i = 0; i < buf.length; i++) {
					write(buf[i] & 0x0ff);
				}
			} else {
				super.write(buf);
			}
		}

		public void write(byte buf[], int offset, int length)
				throws IOException {
			if (bytesProcessed < 32) {
				for (int i = 0; i < length; i++) {
					write(buf[i + offset] & 0x0ff);
				}
			} else {
				super.write(buf, offset, length);
			}
		}

		public void write(int b) throws IOException {
			if (bytesProcessed < 32) {
				// The key is reused cyclically. With a 16-byte GUID, bytes 0 to 15 and bytes 16 to
				// 31 are both XORed with key bytes 0 to 15. Every byte from the 33rd on passes
				// through unchanged.
				b ^= guidArray[bytesProcessed % guidArray.length];
				outStream.write(b);
				bytesProcessed++;
			} else {
				outStream.write(b);
			}
		}

	}

	private Integer currentPage = new Integer(0);

	private int maxPageNumber = 0;

	protected class Bookmark {
		private Integer id;

		private Integer parentId;

		private int number;

		private int pageNumber;

		private String label;

		private String target;

		private List children = new List();

		private boolean isExternal;

		private String origdst;

		public Bookmark(int id, int parentId, int pageNumber, String label,
				String target, boolean external) {
			// The raw destination is kept only for the missing-destination message.
			this.origdst = target;
			this.isExternal = external;
			this.id = new Integer(id);
			this.parentId = new Integer(parentId);
			this.pageNumber = pageNumber;
			this.label = label;
			if (isExternal) {
				this.target = target;
			} else {
				// The internal target is stored in the same "page" + number + name form used as
				// the key in TargetNames.
				this.target = "page" + this.pageNumber + target;
			}
		}
	}

	protected class XPSU28 extends U28 {

		XPSU28() {
			super(XPSDocument.this.fontCatalog);
		}

		@Override
		protected void flushTextBuffer() {
			// Text goes out as UnicodeString on Glyphs. U28 is used only to record glyphs, so its
			// buffer is discarded rather than written.
			itxt = 0;
		}

		@Override
		protected boolean isOneByteText(FontRecord fontRecord) {
			// Any other data type throws, so only records of types 1 to 4 may reach U28.
			switch (fontRecord.datatype) {
				case 1:
					return true;
				case 2:
					return false;
				case 3:
					return true;
				case 4:
					return false;
				default:
					throw new RuntimeException("Invalid data type in font record");
			}
		}

		@Override
		protected boolean isProcessAsUnicode(FontRecord fontRecord) {
			return false;
		}

	}

}
