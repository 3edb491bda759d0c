package com.ixrivia.afplib;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.util.Applicator;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.Stack;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.cmp.ImageFactory;
import com.ixrivia.xep.lib.LicenseException;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

/** 
 * Represents an abstract AFP document. 
 * If an AFP resource stream is given, embedded AFP resources are split from the main
 * AFP document stream to the AFP resource stream.
 */
public class AFPDocument {
	/** The main AFP document file ("AFP file") */
	public AFP afp = null;

	/** The associated AFP resource file ("AFP Resource file").*/
	public AFP res = null;

	/** Tokens of all objects that were already written to the resource file. */
	private Set resourceSet = new HashSet();
	private Session session;
	public ErrorHandler logger;
	
	private FormDef formDef = null;

	/** The stack of names of currently opened groups (String objects). */
	private Stack pageGroups = new Stack();
	/**
	 * Group names waiting for their BNG, flushed and emptied by beginPageGroup before a page is
	 * rendered.
	 */
	private List pendingBeginPageGroups = new List();
	/**
	 * Group names waiting for their ENG, flushed and emptied by endPageGroup after a page is
	 * rendered.
	 */
	private List pendingEndPageGroups = new List();
	
	/**
	 * The next TLE id to hand out, starting at 0.
	 */
	private int tleSequence = 0;

	/** Those TLE tags are generated during the rendering of a pageGroup.
	So they will be written after BEGIN GROUP tag.*/
	private ArrayList pagegroupTLE = new ArrayList();
	
	/**
	 * Fixed at construction: true unless AFPGRAYIMAGE is set.
	 */
	public final boolean useTIFFEncoder;

	/**
	Registry of shared resources: once-entered image objects. 
	key is an URLSpec or XBilevelShadingPattern.Key (bilevel patterns only). 
	value is an XImage object.
	@see XImage */
	private Dictionary imageCache = new Hashtable();
	
	/**
	 * The same name goes into both BDT and EDT, so the document's begin and end fields match.
	 */
	final String DOCUMENT_NAME = "DOC00001";

	/**
	 * A null name is ignored. The returned list is stored back into the field. Queued names get
	 * their BNG on the next beginPage call.
	 */
	public void processPageGroupBegin(String pageGroupName) {
		if (pageGroupName != null)
			pendingBeginPageGroups = pendingBeginPageGroups.append(pageGroupName);
	}


	/**
	 * A null name is ignored. Queued names get their ENG after the next page is rendered.
	 */
	public void processPageGroupEnd(String pageGroupName) {
		if (pageGroupName != null)
			pendingEndPageGroups = pendingEndPageGroups.append(pageGroupName);
	}

	/**
	 * Post-increment: the first call returns 0, the second 1, and so on.
	 */
	public int genNewTleID() {
		return tleSequence ++;
	}


	/**
	 * URLSpec keys and pattern keys share one dictionary, so an image is stored once whichever way
	 * it was registered.
	 */
	public XImage checkCache(URLSpec spec) {
		return (XImage) imageCache.get(spec);
	}

	public void addToCache(URLSpec spec, XImage xi) {
		imageCache.put(spec, xi);
	}

	public XImage checkCache(XBilevelShadingPattern.Key key) {
		return (XImage) imageCache.get(key);
	}

	public void addToCache(XBilevelShadingPattern.Key key, XImage xi) {
		imageCache.put(key, xi);
	}

	/**
	 * Create an AFP document.
	 */
	public AFPDocument(Session session, ErrorHandler logger, OutputStream afp1, OutputStream res1, HighlightColorRegistry hcRegistry, ConfigManager config)
			throws LicenseException {
		this.session = session;
		this.logger = logger;
		useTIFFEncoder = !config.isUseGreyscaleImage();
		// The licence is checked before any AFP stream is created, so nothing is written when AFP
		// is not licensed.
		if (!this.session.config.AFP) {
			session.error("AFP support is not licensed for this installation.");
			throw new LicenseException("AFP support is not licensed for this installation.");
		}
		afp = new AFP(afp1, logger, hcRegistry, config);
		// res stays null without a resource stream, and isUsingResource relies on that.
		if (res1 != null) {
			res = new AFP(res1, logger, hcRegistry, config);
		}
	}

	/** Check if resources are written into a separate AFP resource stream.
	 * @return true if a resource stream was given.*/
	public boolean isUsingResource() {
		return res != null;
	}
	public void begin() {
		try {
			// Every named structured field in this class is written by the same start/write/length
			// sequence.
			afp.startAccumulation();
			afp.writeModcaSFNamed("BDT", DOCUMENT_NAME);
			afp.writeAccumulatedLength(1); // a group in MO:DCA terms
			// The resource group opened here is closed in end(), after the form definition is
			// written into it.
			if (isUsingResource()) {
				res.writeSF_BeginResourceGroup();
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown, so rendering goes on.
			logger.exception("Can't begin AFP document", e);
		}
	}
	
	public void end() {
		try {
			// Open page groups get their ENG fields before EDT, so they all close inside the
			// document.
			endAllPageGroups();
			afp.startAccumulation();
			afp.writeModcaSFNamed("EDT", DOCUMENT_NAME);
			afp.writeAccumulatedLength(1); // a group in MO:DCA terms
			afp.flush();
			if (isUsingResource()) {
				// A form definition is written only into a resource stream; without one it is
				// dropped.
				if (formDef != null)
					formDef.writeToResource(res, logger);
				res.writeSF_EndResourceGroup();
			}
		} catch (Exception e) {
			logger.exception("Can't end AFP document", e);
		}
	}
	
	/**
	 * Begin the pending page groups with BNG structured fields.
	 */
	public void beginPageGroup() throws IOException {
		if (! pendingBeginPageGroups.isEmpty()) {
			pendingBeginPageGroups.foreach(new Applicator(){ 
				public Object f(Object pageGroup) {
					try {
						String pg = (String)pageGroup;
						afp.startAccumulation();
						// The group name is passed through Util.nameN with length 8 before being
						// written.
						afp.writeModcaSFNamed("BNG", Util.nameN(pg, 8, false));
						afp.writeAccumulatedLength(1); // a group in MO:DCA terms
					    // The name is pushed only after its BNG is written, so a failed write
					    // leaves no group to end.
					    pageGroups = pageGroups.push(pg);	    
					} catch (Exception e) {
						logger.exception("Can't begin page group", e);
					}
					return pageGroup;
				}
			});
			// The queue is emptied so each group begins only once.
			pendingBeginPageGroups = pendingBeginPageGroups.clear();
		}
	}

	/**
	 * End a page group according to ENG structured field.
	 */
	public void endPageGroup() throws IOException {
		if (! pendingEndPageGroups.isEmpty()) {
			pendingEndPageGroups.foreach(new Applicator(){ 
				public Object f(Object arg) {
					// If there are more ends than open groups, the extra ones are warned about and
					// skipped.
					if (pageGroups.isEmpty()) {
						logger.warning("Unexpected ending of group" + arg);
						return arg; 
					}
					try {
						// The most recently opened group is always closed, whatever name was
						// requested. A mismatch only causes a warning, and an empty name never
						// causes one.
						String pageGroupName = (String) pageGroups.pop();
						if (!pageGroupName.equals(arg) && arg != null && !arg.equals("")) {
							logger.warning("Wrong name of ending group: expected "
								+ pageGroupName + " found " + arg);
						}
						afp.startAccumulation();
						afp.writeModcaSFNamed("ENG", Util.nameN(pageGroupName, 8, false));
						afp.writeAccumulatedLength(1);
					} catch (Exception e) {
						logger.exception("Can't end page group", e);
					}				
					
					return arg;
				} });
			// The queue is emptied so each end is applied only once.
			pendingEndPageGroups = pendingEndPageGroups.clear();
		}
	}

	/**
	 * Finally close all groups opened.
	 */
	public void endAllPageGroups() throws IOException {
		if (! pageGroups.isEmpty()) {
			pageGroups.foreach(new Applicator(){ 
				public Object f(Object arg) {
					try {
						String pageGroupName = (String) arg;
						afp.startAccumulation();
						afp.writeModcaSFNamed("ENG", Util.nameN(pageGroupName, 8, false));
						afp.writeAccumulatedLength(1);
					} catch (Exception e) {
						logger.exception("Can't end page group", e);
					}				
					
					return arg;
				} });
			pageGroups.clear();
		}
	}

	public void beginPage(XPage page) throws AFPInternalException {
		try {
			// The order is fixed: pending BNGs, then page-group TLEs (which must follow BNG), then
			// highlight colours, then the page, then pending ENGs.
			beginPageGroup();
			
			// TLEs collected for the page group
			processPageGroupTags();

			afp.writeHighlightColors(); 
			
			page.render();
			
			endPageGroup();
				
		} catch (IOException e) {
			logger.exception("Can't begin a page", e);
		}
	}
	
	/** @see #processPageGroupTags() */
	public void addPagegroupTLE(Tag tle) {
		pagegroupTLE.add(tle);
	}
	/**
	 * Writes the collected page group TLE tags and clears them.
	 */
	public void processPageGroupTags() throws IOException, AFPInternalException {
		// The collected TLEs are cleared after writing so they are not repeated on the next page.
		afp.processTags(pagegroupTLE);
		pagegroupTLE.clear();
	}
	
	/**
	 * Writes the graphic to the resource file once, if a resource file is used.
	 * @throws ImageFormatException
	 */
	public final void embedObjectToResources(XGraphic xi) throws IOException, ImageFormatException, AFPInternalException {
		// Without a resource stream nothing is embedded here.
		if (!isUsingResource()) return;
		
		// Objects are deduplicated by token, so a token already written is never written again.
		if (resourceSet.contains(xi.afpObjectToken)) return;

		logger.info("resource " + xi.afpObjectToken +" "+ xi.src);
		AFP.EmbeddableObjectType type = AFP.getMoDcaEmbeddableObjectType(xi.mimeType);
		// The token is recorded before writing, so if the write throws the object is not retried.
		resourceSet.add(xi.afpObjectToken); // we don't want to embed this once again
		if (type.isMoDcaResource) {
			res.writeModcaObject(xi);
		} else {
			res.writeContainerObject(xi);
		}
	}
	
	/** 
	 Writes a reference to the graphic into the AFP document stream:
	 an overlay include for "modca/oly", otherwise an object include.
	 @throws ImageFormatException
	 */
	public final void placeReferenceToResourceToAFPDS(XGraphic xi) throws IOException, ImageFormatException, AFPInternalException {
		AFP.EmbeddableObjectType type = AFP.getMoDcaEmbeddableObjectType(xi.mimeType);
		// Overlays are always placed with an IPO, whatever their type; everything else uses an
		// include chosen by type.
		if (xi.mimeType.equals("modca/oly")) {
			xi.writeIPO(afp);
		} else {
			if (type.isMoDcaResource) {
				afp.iobModca(xi);
			} else {
				afp.iobOther(xi);
			}	
		}
	}
	
	
	/**
	 * Processes the attributes of a <?xep-afp-form-definition?> processing instruction.
	 @param attributes the attributes list; sheet-height and sheet-width are required.
	 */
	
	public void processFormDefinition(String attributes) {
	
		// Attributes are split on whitespace, so values must not contain spaces.
		String[] attr = attributes.split("\\s+");
		int h = -1;
		int w = -1;
		
		// seems like they can come in any order
		for (int i = 0; i < attr.length; i++) {
		
			// Each token must look like name="value". Without '=' or quotes, the indexing below
			// throws, and nothing here catches it.
			String[] assignment = attr[i].trim().split("=", 2);
			// get rid of quotes
			assignment[1] = assignment[1].split("\"")[1];

			if ("sheet-height".equals(assignment[0]))
				h = Util.parseLengthSpecifier(assignment[1]);
			else if ("sheet-width".equals(assignment[0]))
				w = Util.parseLengthSpecifier(assignment[1]);
		}
		
		
		// -1 means "not given". If either size is missing, an error is logged and any earlier form
		// definition is kept.
		if (w == -1 || h == -1)
			logger.error("Wrong <?xep-afp-form-definition?> processing instruction. Must have attributes sheet-height and sheet-width.");
		else 
			formDef = new FormDef(w, h); 
		
	}
	
	/**
	 @param attributes the attributes list of a <?xep-afp-page-definition?> processing instruction
	 (id, type, orientation, x0, y0).
	*/
	public void processPageDefinition(String attributes) {
		
		try {
		
		String[] attr = attributes.split("\\s+");
		
		// Without an id attribute the page definition is stored under -1.
		int id = -1;
		short pageType = 0;
		short orientation = 0;
		int orientationX = 0;
		int orientationY = 0;
		
		// seems like they can come in any order
		for (int i = 0; i < attr.length; i++) {
			String[] assignment = attr[i].trim().split("=", 2);
			// get rid of quotes
			assignment[1] = assignment[1].split("\"")[1];
			
			for (int j = 0; j < attr.length; j++) {
				if (assignment[0].equals("id"))
					id = Integer.parseInt(assignment[1]);
				else if (assignment[0].equals("type")) {
					pageType = FormDef.PageDef.PageType.decode(assignment[1]);
				} else if (assignment[0].equals("orientation")) { 
					orientation = FormDef.PageDef.Orientation.decode(assignment[1]);
				} else if (assignment[0].equals("x0")) 
					orientationX = Util.parseLengthSpecifier(assignment[1]);
				else if (assignment[0].equals("y0")) 
					orientationY = Util.parseLengthSpecifier(assignment[1]);
			}			
		}
		// Page definitions that arrive before a form definition are discarded.
		if (formDef != null)
			formDef.addPageDef(id, new FormDef.PageDef(pageType, orientation, orientationX, orientationY));
		
		
		
		} catch (Exception e) {
			this.logger.exception("Can't process <?xep-afp-page-definition?>.", e);
		}
		
		
	}
	
	/**
	 @param attributes the attributes list.
	 e.g.; <xep-afp-copy-group id="1006" copy-count="1" mode="duplex">
	*/
	public void processCopyGroup(String attributes) {
		
		try {
		
		String[] attr = attributes.split("\\s+");
		
		// -1 means "not given". A group is built only when both id and copy-count are present.
		int id = -1;
		short copyCount = -1;
		boolean duplex = false;
		boolean tumbleDuplex = false;
		
		// seems like they can come in any order
		for (int i = 0; i < attr.length; i++) {
			String[] assignment = attr[i].trim().split("=", 2);
			// get rid of quotes
			assignment[1] = assignment[1].split("\"")[1];
			
				if (assignment[0].equals("id"))
					id = Integer.parseInt(assignment[1]);
				else if (assignment[0].equals("copy-count")) {
					copyCount = Short.parseShort(assignment[1]);
				} else if (assignment[0].equals("mode") 
						&& assignment[1].equals("duplex")) { 
					duplex = true;
				} else if (assignment[0].equals("mode") 
						&& assignment[1].equals("tumble-duplex")) { 
					tumbleDuplex = true;
				} 
					
		}
		
		FormDef.CopyCountGroup ccg = null; 
		if (id != -1 && copyCount != -1) {
			ccg = new FormDef.CopyCountGroup(copyCount, duplex, tumbleDuplex);
		}
		
		// Without a form definition, or without id and copy-count, the copy group is silently
		// dropped.
		if (formDef == null || ccg == null) return;
		
		// each option value
		for (int i = 0; i < attr.length; i++) {
			String[] assignment = attr[i].trim().split("=", 2);
			// get rid of quotes
			assignment[1] = assignment[1].split("\"")[1];
			
				if (assignment[0].equals("id") 
					|| assignment[0].equals("copy-count")
					|| assignment[0].equals("mode"))
					continue;
					
				
				// Every other attribute is an option. The first character of its name is skipped,
				// and the rest and the value are read as hex: a1F="2" gives keyword 0x1F (31) and
				// value 2. Hex digits above 7FFF throw and are logged below.
				short name = Short.parseShort(assignment[0].substring(1), 16);
				short value = Short.parseShort(assignment[1], 16);
				FormDef.CopyCountGroup.KeywordValueTuple kv = new FormDef.CopyCountGroup.KeywordValueTuple(name, value);
				ccg.addOptionValue(kv);
		}
	
		formDef.addCopyGroup(id, ccg);
	
		} catch (Exception e) {
			this.logger.exception("Can't process <?xep-afp-page-definition?>.", e);
		}
		
		
	}
	
	/** Returns the active Processor for images */
	public ImageFactory getImageProcessor() {
		// The image factory comes from the session configuration.
		return session.config.imageFactory;
	}
	
	
}
