/*
 * Converts an SVG document, delivered as SAX events, into an ImageTree of nested GraphicGroups
 * that hold paths, text runs, external images and barcodes. Each startElement chains a new
 * SVGParserContext onto the previous one and applies presentation properties. Drawing objects go
 * into that context's curGroup, and endElement pops the context again. The characters callback
 * either collects CSS for a style element or lays out glyphs of the open text chunk using font
 * metrics, advancing a shared pen position. Clip paths and markers are stored by id in tables
 * during this single pass, so only those already seen can be referenced. Unknown, hidden or
 * failing elements have their whole subtree ignored through the skip counter.
 */
package com.ixrivia.svg;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.KernVector;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.vector.Barcode;
import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.FontSpec;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.Subpath;
import com.ixrivia.graphics.vector.Text;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.svg.css.StyleSheet;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The tree field assigned in the constructor is not declared in this class, so it is inherited
 * from ParserHandler; it holds the output ImageTree whose root is set by the first svg element.
 */
public class SVGParserHandler extends ParserHandler {

    // Requires imageFactory and fontCatalog from external sources in order to fetch
    // images and fonts.
    SVGParserHandler(ImageFactory imf, FontCatalog fc, ErrorHandler eh, double width, double height) {
	imageFactory = imf;
	fontCatalog = fc;
	errHandler = eh;
	// A width or height of 0 is filled in later from the root svg element's own width/height
	// attributes in startElement, which then become mandatory.
	tree = new ImageTree(width, height);
    }

    Hashtable idtable = new Hashtable();

    /////////////////////////////////////////////////////////////////////////
    // Content handler
    /////////////////////////////////////////////////////////////////////////

    /** Nesting depth of skipped elements.
     * If != 0, this means that we are inside an element which is not processed. */
    int skip = 0;

    /**
     * Characters counted as blanks in text content; a run of them advances the pen by at most one
     * space unless the context preserves space.
     */
    public static final String WHITESPACE = " \t\n\r";

	/** ImageFactory is necessary mainly for processing <svg:image>, in order to
	 * get (get_image from it) raster images.
	 */
    private final ImageFactory imageFactory;
    private final ErrorHandler errHandler;	    // Used in case of errors in attr values
    private final FontCatalog fontCatalog;
    /**
     * Passed to every context created by createContext, so all elements of one document share the
     * same cache object.
     */
    protected final Hashtable fontCache = new Hashtable();

	// Content of the context (= presentation attributes) is pertinent i. e. to elements
	// origin in an XML document tree, so it is not constant and should be kept in a variable
    private SVGParserContext context = null;
    /**
     * Built from the first style element when that element ends; setProperties receives it only
     * for elements started afterwards, so earlier elements are not styled by it.
     */
    private StyleSheet stylesheet = null;
    /**
     * Non-null only between the start and end of a style element; while set, characters appends
     * here and any nested element is skipped.
     */
    StringBuffer styleText = null;		// Text accumulated while parsing <style> content

    /**
     * Handed to each new context in startElement, so it has to be set before parsing starts to
     * affect relative hrefs.
     */
    private URLSpec baseURL = null;

    /**
     * textOriginX/Y is the pen position where the open text chunk began; textOffsetX/Y is the end
     * of the last glyph laid out, and closeTextChunk uses their difference as the chunk extent for
     * anchoring.
     */
    public double textOriginX = 0, textOriginY = 0;
    public double textOffsetX = 0, textOffsetY = 0;
    /**
     * Anchor of the open chunk, captured from the context when the chunk opens; 1 centres, 2
     * right-aligns, any other value leaves the chunk in place.
     */
    public int    currentTextAnchor = Integer.MIN_VALUE;
    /**
     * Pen position for the next glyph, in the y-flipped coordinates of textGroup, so its y holds
     * the negated SVG y.
     */
    public double nextGlyphPosX = 0, nextGlyphPosY = 0;

    public List   textX=null, textY=null;
    public List   textDX=null, textDY=null;
    public List   textRotate=null;

    /**
     * Group receiving the glyphs of the open text chunk; while null, characters drops all text.
     */
    public GraphicGroup textGroup = null;
    /**
     * Whether the next whitespace character advances the pen; it becomes false after a blank
     * unless space is preserved, which collapses runs and, at chunk start, drops leading blanks.
     */
    boolean       drawNextBlank = false;
    /**
     * Metrics of the previous glyph, used to find a kerning pair; cleared on whitespace and at
     * each element boundary so kerning never spans them.
     */
    CharMetrics   lastMetric = null;
    /**
     * Text run to which the next glyph may simply be appended; null forces a new Text object at
     * the current pen position.
     */
    Text lastTextContour = null;
    /**
     * Index into context.fonts of the previous glyph; a change of font starts a new Text run.
     */
    int lastFontNumber = -1;

    boolean textOpacityPending=false;
    /**
     * True from the start to the end of a clipPath element; while set, several element types are
     * rejected and appendMarkers draws nothing.
     */
    boolean clipPathPending = false;
	
	// During the single-pass parsing procedure, we fill this with found elements of <clipPath> type
    final Hashtable clipPathTable = new Hashtable();
    /**
     * SVGMarker objects by id, stored when the marker element starts; a shape looks markers up
     * when it is parsed, so a marker defined later in the document is not found.
     */
    final Hashtable markerTable = new Hashtable();

    public void setBaseURL(URLSpec url) {
	baseURL = url;
    }

	/** Retrieves a mandatory length-type attribute by its name.
	 */
    private double getLength(Attributes atts, String name, double base) throws SVGParseException {
		// base is the reference length given to extractLength for this axis; a missing attribute
		// throws, which makes startElement drop the whole element.
		String s = getAttrValue(atts, name);
		if (s != null)
	    	return context.extractLength(s, base);
		else
	    	throw new SVGParseException("Missing attribute "+name+" on element "+context.element.name);
    }
    
	/** As above, for an optional length-type attribute. Default value required as input.
	 */
    private double getOptionalLength(Attributes atts, String name, double base, double dflt) throws SVGParseException {
	// Unlike getLength, an absent or unparseable value falls back to dflt; a bad value is only
	// reported, so the element is still drawn.
	String s = getAttrValue(atts, name);
	if (s==null)
	    return dflt;
	else {
	    try {
		return context.extractLength(s, base);
	    } catch (SVGParseException e) {
		if (errHandler != null)
		    errHandler.error("Attribute ignored: "+name+"=\""+s+"\"; "+e.getMessage());
	    }
	    return dflt;
	}
    }

    /**
     * Maps the xml: and xlink: prefixes to their namespace URIs and looks up the local name; for
     * example "xlink:href" becomes the xlink URI plus "href". Any other name is looked up with an
     * empty namespace URI.
     */
    private static String getAttrValue(Attributes atts, String name) {
	String uri="";
	if (name.startsWith("xml:")) {
	    uri = "http://www.w3.org/XML/1998/namespace";
	    name = name.substring(4);
	} else if (name.startsWith("xlink:")) {
	    uri = "http://www.w3.org/1999/xlink";
	    name = name.substring(6);
	}
	return atts.getValue(uri, name);
    }

    /**
     * Applies each entry of the transform list to curGroup in source order, each call composing
     * with what the group already has.
     */
    private void applyTransformAttribute(Attributes atts, String name) throws SVGParseException {
	String s = getAttrValue(atts, name);
	if (s==null)
	    return;
	SVGAttrValue.TransformList tl = new SVGAttrValue.TransformList(s);
	for(Enumeration e = tl.transforms.elements(); e.hasMoreElements(); ) {
	    SVGAttrValue.TransformList.Transform t = (SVGAttrValue.TransformList.Transform)e.nextElement();
	    if ("matrix".equals(t.type))
		context.curGroup.transform(t.params[0], t.params[1], t.params[2], t.params[3], t.params[4], t.params[5]);
	    else if ("translate".equals(t.type))
		context.curGroup.translate(t.params[0], t.params[1]);
	    else if ("rotate".equals(t.type)) {
		// Rotation about the centre given in params[1] and params[2]: move the centre to the
		// origin, rotate, move back; swapping these steps would rotate about a different point.
		context.curGroup.translate(t.params[1], t.params[2]);
		context.curGroup.rotate(t.params[0]);
		context.curGroup.translate(-t.params[1], -t.params[2]);
	    } else if ("scale".equals(t.type))
		context.curGroup.scale(t.params[0], t.params[1]);
	    else if ("skewX".equals(t.type))
		context.curGroup.skew(t.params[0],0);
	    else if ("skewY".equals(t.type))
		context.curGroup.skew(0,t.params[0]);
	    else throw new SVGParseException("Internal error: incorrect transformation step "+t.type);
	}
    }

	/** Adds a group (in case transformations, opacity or clipping is defined), appends it to
	 * curGroup and returns it. If it hasn't been added, curGroup is returned.
	 */
	
    private GraphicGroup getTransformedGroup(Attributes atts) throws SVGParseException {
	// A new group is pushed only when a transform, opacity or clip is present; otherwise the shape
	// goes straight into the current group and no empty wrapper is created.
	String transformValue = getAttrValue(atts, "transform");
	if (transformValue != null || context.opacity!=1 || context.clipPath!=null)
	    pushGroup();
	if (transformValue!=null)
	    applyTransformAttribute(atts, "transform");
	if (context.clipPath!=null)
	    applyClipping();
	// Opacity is only set when it differs from 1, and in that case pushGroup has just run, so it
	// lands on the new group rather than a shared parent.
	setOpacity();
	return context.curGroup;
    }
    
    private void setOpacity() throws SVGParseException {
	if (context.opacity != 1)
	    context.curGroup.opacity = context.opacity;
    }
    
    /**
     * The clip group is looked up by the id held in the context; an unknown id is reported and
     * drawing continues unclipped, and an empty clip group is ignored rather than clipping
     * everything away.
     */
    private void applyClipping() throws SVGParseException {
	if(context.clipPath==null)
	    return;
	GraphicGroup clipGroup = (GraphicGroup)clipPathTable.get(context.clipPath);
	if (clipGroup==null) {
	    if (errHandler!=null)
		errHandler.error("No 'clipPath' element found with id='"+context.clipPath+"'");
	    return;
	}
	if (clipGroup.children.length()==0)
	    return;
	context.curGroup.clippath = clipGroup;
    }

	/** Adds a group and states that subsequent drawing is to go within it. Returns this group. */
    
    private GraphicGroup pushGroup() {
	// Appends the new group under the current one when there is one, so clipPath and marker
	// bodies, which start from detached groups, keep their subgroups inside themselves.
	GraphicGroup g = new GraphicGroup();
	if (context.curGroup!=null)
	    context.curGroup.append(g);
	context.curGroup = g;
	return g;
    }

    /////////////////////////////////////////////////////////////////////////
    // Viewport handling
    /////////////////////////////////////////////////////////////////////////
    
    private void setViewport(Attributes atts, double width, double height) throws SVGParseException {
	// overflow 1 means visible, so no clip rectangle is added; any other value clips to the
	// rectangle from the origin to width and height in the current coordinates.
	context.setViewport(width, height);
	if(context.overflow == 1) // overflow is visible: no clipping
	    return;
	context.curGroup.clipRect(0, 0, width, height);
    }
    
    private void setViewbox(Attributes atts) throws SVGParseException {
	// Expects exactly four numbers separated by commas or whitespace; zero width or height is
	// rejected because scaleToViewport divides the viewport size by them.
	String s = getAttrValue(atts, "viewBox");
	if (s==null)
	    return;
	StringTokenizer st = new StringTokenizer(s, ", \t\n\r");
	if (!st.hasMoreTokens())
	    throw new SVGParseException("Invalid viewBox attribute: no data");
	double minX =  new SVGAttrValue.Length(st.nextToken()).len;
	if (!st.hasMoreTokens())
	    throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 1 found");
	double minY =  new SVGAttrValue.Length(st.nextToken()).len;
	if (!st.hasMoreTokens())
	    throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 2 found");
	double width =  new SVGAttrValue.Length(st.nextToken()).len;
	if (width == 0)
	    throw new SVGParseException("Invalid viewBox attribute: width is 0");
	if (!st.hasMoreTokens())
	    throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 3 found");
	double height =  new SVGAttrValue.Length(st.nextToken()).len;
	if (height == 0)
	    throw new SVGParseException("Invalid viewBox attribute: height is 0");
	if (st.hasMoreTokens())
	    throw new SVGParseException("Invalid viewBox attribute: extra data after 4 numbers");
	scaleToViewport(atts, minX, minY, width, height);
    }
    
    /**
     * Maps the box starting at minX/minY with the given size onto the current viewport, honouring
     * preserveAspectRatio; the defaults are centred alignment with the whole box visible.
     */
    private void scaleToViewport(Attributes atts, double minX, double minY, double width, double height) throws SVGParseException {
	boolean preserveRatio=true, toSmallerSize=true;
	double hAlign=0.5, vAlign=0.5;
	String s = getAttrValue(atts, "preserveAspectRatio");
	if (s!=null) {
	    StringTokenizer st = new StringTokenizer(s);
	    if (!st.hasMoreTokens())
		throw new SVGParseException("Invalid preserveAspectRatio attribute: no data");
	    String align = st.nextToken();
	    // A leading 'defer' is skipped and the alignment keyword that follows is used.
	    if (align.equals("defer")) {
		if (!st.hasMoreTokens())
		    throw new SVGParseException("Invalid preserveAspectRatio attribute: 'defer' shall be followed by alignment specifier");
		align = st.nextToken();
	    }
	    if ("none".equals(align))
		preserveRatio=false;
	    else if ("xMinYMin".equals(align)) { hAlign=0; vAlign=0; }
	    else if ("xMinYMid".equals(align)) { hAlign=0; vAlign=0.5; }
	    else if ("xMinYMax".equals(align)) { hAlign=0; vAlign=1; }
	    else if ("xMidYMin".equals(align)) { hAlign=0.5; vAlign=0; }
	    else if ("xMidYMid".equals(align)) { hAlign=0.5; vAlign=0.5; }
	    else if ("xMidYMax".equals(align)) { hAlign=0.5; vAlign=1; }
	    else if ("xMaxYMin".equals(align)) { hAlign=1; vAlign=0; }
	    else if ("xMaxYMid".equals(align)) { hAlign=1; vAlign=0.5; }
	    else if ("xMaxYMax".equals(align)) { hAlign=1; vAlign=1; }
	    else throw new SVGParseException("Invalid alignment value in preserveAspectRatio: "+align);
	    // An optional third token selects slice (fill the viewport, possibly cropping); any other
	    // token keeps the meet behaviour.
	    if (st.hasMoreTokens())
		toSmallerSize = !"slice".equals(st.nextToken());
	}

	double scaleX = context.viewportX/width;
	double scaleY = context.viewportY/height;
	if(preserveRatio) {
	    // Meet picks the smaller scale and slice the larger. Example: viewport 200x100 and viewBox
	    // 0 0 50 50 give scaleX 4 and scaleY 2, so meet uses 2.
	    double scaleXY = (scaleX<scaleY == toSmallerSize)? scaleX : scaleY;
	    pushGroup().transform(scaleXY, 0, 0, scaleXY, -minX*scaleXY, -minY*scaleXY);
	    // This translation follows the scaling, so it is in viewBox units. In the example above it
	    // is ((200/2-50)*0.5, (100/2-50)*0.5) = (25, 0), centring the box horizontally.
	    context.curGroup.translate((context.viewportX/scaleXY - width)*hAlign, (context.viewportY/scaleXY - height)*vAlign);
	} else
	    pushGroup().transform(scaleX, 0, 0, scaleY, -minX*scaleX, -minY*scaleY);
	// After scaling, lengths inside refer to the viewBox size; this sets the context directly, so
	// no extra clip rectangle is added here.
	context.setViewport(width, height);
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Parsing handlers:
    // 'characters' handles text contents plus stylesheet data;
    // 'end/startElement' handle primitives and the basic output process. 
    /////////////////////////////////////////////////////////////////////////

    public void characters(char[] ch, int start, int length)
	throws SAXException {
	// Text inside a skipped subtree is ignored entirely.
	if (skip>0)
	    return;
	if (styleText!=null) {
	    styleText.append(ch, start, length);
	    return;
	}
	// Without a usable first font or an open text chunk there is nothing to lay out, so the
	// characters are discarded.
	if (context.fonts==null || context.fonts.length==0 || context.fonts[0] == null || textGroup == null)
	    return;

	// Look for the first existing space for first-approximation width. If none found, take the missing glyph's width
	CharMetrics spaceGlyph=null;
	// The space width comes from the first font in the list that has a space glyph, or the first
	// font's missing glyph if none has one.
	for(int i=0; i<context.fonts.length && spaceGlyph==null; i++)
	    spaceGlyph = context.fonts[i].getMetric().ucm(' ');
	
	CharMetrics missingGlyph = context.fonts[0].getMetric().missingGlyph;
	if (missingGlyph==null)
	    missingGlyph=spaceGlyph;
	// Glyph widths are per 1000 units of font size. Example: fontSize 12, fontStretch 1 and a
	// space wx of 250 give 12*250/1000 = 3, before wordSpacing is added.
	double spaceWidth = context.fontSize * context.fontStretch;
	if (spaceGlyph!=null)
	    spaceWidth *= spaceGlyph.wx/1000.0;
	else if (missingGlyph!=null)
	    spaceWidth *= missingGlyph.wx/1000.0;
	spaceWidth += context.wordSpacing;
	
	// Advance used for a character no font covers; such a character draws nothing but still moves
	// the pen by this width.
	double missingGlyphWidth = context.fontSize * context.fontStretch;
	if (missingGlyph!=null)
	    missingGlyphWidth *= missingGlyph.wx/1000.0;
	
	for (int c=start, end=start+length; c<end; ) {
	    // A whitespace character only moves the pen when drawNextBlank is set, and it always
	    // clears the kerning and run state so the next glyph starts a new Text.
	    if (WHITESPACE.indexOf(ch[c])!=-1) {
		if (drawNextBlank) {
		    nextGlyphPosX += spaceWidth + context.letterSpacing;
		}
		lastMetric = null; lastTextContour = null;
		c++;
		drawNextBlank = context.preserveSpace;
		continue;
	    } else
		drawNextBlank = true;
	    int fn = getFontNumber(ch[c]);
	    double advance = missingGlyphWidth;
	    // With no font for this character the current run ends, so the next drawable glyph is
	    // placed at the advanced pen position instead of being appended.
	    if (fn==-1) lastTextContour = null;
	    if (fn!=-1) {
		CharMetrics cm = context.fonts[fn].getMetric().ucm(ch[c]);
		// Kerning
		double kernDelta = 0;
		// The kerning adjustment is looked up in the previous glyph's table under this character
		// and scaled like a width. Example: X = -80 at fontSize 10 moves the pen left by 0.8.
		if (lastMetric!=null && lastMetric.kernTable!=null) {
		    KernVector kv = (KernVector)lastMetric.kernTable.get(ch[c]);
		    if (kv!=null) {
			kernDelta = kv.X;
			nextGlyphPosX += context.fontSize*context.fontStretch*kernDelta/1000.0;
		    }
		}
		advance = context.fontSize * context.fontStretch * cm.wx/1000.0;
		lastMetric = cm;
		// With a rotation each glyph becomes its own Text at the origin of a group moved to the
		// pen and rotated; the angle is negated because textGroup flips the y axis.
		if (context.textRotate != 0) {
		    // Use individually-positioned parts in order to specify rotation
		    GraphicGroup g = new GraphicGroup();
		    this.lastTextContour = new Text(
			context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity, 
			new FontSpec(context.fonts[fn].familyName, context.fontWeight, context.fontStyle, context.fontVariant,
			    context.fontSize, context.fontStretch), 
			new String(ch, c, 1), 0, 0
		    );
		    g.translate(nextGlyphPosX, nextGlyphPosY + context.baselineShift);
		    g.rotate(-context.textRotate);
		    g.append(this.lastTextContour);
		    textGroup.append(g);
		} else if (kernDelta != 0 || lastTextContour==null || context.letterSpacing!=0 || fn!=lastFontNumber) {
		    this.lastTextContour = new Text(
			context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity,
			new FontSpec(context.fonts[fn].familyName, context.fontWeight, context.fontStyle, context.fontVariant,
			    context.fontSize, context.fontStretch), 
			new String(ch, c, 1), nextGlyphPosX, nextGlyphPosY + context.baselineShift);
		    textGroup.append(this.lastTextContour);
		} else 
		    this.lastTextContour.value += ch[c];
		lastFontNumber = fn;

	    }
	    // If there is no font for this glyph, default width will be substituted
	    textOffsetX = nextGlyphPosX + advance;
	    textOffsetY = nextGlyphPosY;
	    nextGlyphPosX = textOffsetX + context.letterSpacing;
	    c++;
	}
    }
    
    /** Search for a font to which a character specified in an SVG text element belongs */
    
    private int getFontNumber(char c) {
	// The font list order is the priority: the first font whose metrics contain the character
	// wins, and -1 means none does.
	for (int i=0; i<context.fonts.length; i++) {
	    if (context.fonts[i].getMetric().exists(c))
		return i;
	}
	return -1;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
	// Counts down the nesting opened by a skipped subtree; the end of the element that set skip to
	// 1 consumes the last count, and its context was never pushed or was already popped.
	if (skip > 0) {
	    skip--;
	    return;
	}
	lastMetric = null; // Don't attempt kerning between elements as well
	lastTextContour = null;
	try {
      switch (context.element.id) {
		case 2: // clipPath
		    clipPathPending=false;
		    break;
		case 18: // text
		    // Ending a text element applies the anchor to the last chunk and resets the pen to
		    // zero, so the next text element starts from its own x and y attributes.
		    closeTextChunk();
		    textOriginX = textOffsetX = nextGlyphPosX = 0;
		    textOriginY = textOffsetY = nextGlyphPosY = 0;
		    textOpacityPending=false;
		    break;
		case 20: // tspan
		    textOpacityPending=false;
		    break;
		case 22: // style
		    // The accumulated CSS is parsed only now, and styleText is cleared so that characters
		    // returns to normal text handling.
		    String css = styleText.toString();
		    styleText = null;
		    stylesheet = new StyleSheet(css, errHandler);
		    break;
	    }
	} catch (Exception e) {
	    if (errHandler!=null) errHandler.exception("", e);	
	}
	context = context.prev;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
	throws SAXException {
	if (skip > 0) {
	    skip++;
	    return;
	}
	lastMetric = null; // Don't attempt kerning between elements as well
	lastTextContour = null;
	// An element type unknown to SVGElement gets no context; its whole subtree is skipped.
	SVGElement elem = SVGElement.get(uri, localName);
	if (elem==null) {
	    // Skip all characters till the closing element
	    skip = 1;
	    return;
	}
	if (styleText != null) {
	    // Nested elements inside <style> are not parsed
	    skip=1;
	    return;
	}
	// The new context is chained to the parent through prev, and endElement restores the parent
	// from it.
	context = SVGParserContext.createContext(context, elem, baseURL, fontCatalog, fontCache, errHandler);
	// Transparent elements only get a context: no properties are read and nothing is drawn for
	// them.
	if (elem.transparent)
	    return;
	try {
	    context.setProperties(atts, stylesheet, errHandler);
	    // A hidden element pops its context at once, because endElement will see skip and return
	    // before popping.
	    if (context.hidden) {
		context = context.prev;
		skip = 1;
		return;
	    }
	    // The first element that gets this far creates the tree root and must be svg.
	    if (this.tree.root==null) {
		if (elem.id != 17) // svg
		    throw new SVGParseException("Top-level element for an SVG image must be 'svg'");
		if (this.tree.width==0)
		    this.tree.width = getLength(atts, "width", 0);
		if (this.tree.height==0)
		    this.tree.height = getLength(atts, "height", 0);
		this.tree.root = context.curGroup = new GraphicGroup();
		// Set reference point at upper left corner
		context.curGroup.transform(1, 0, 0 , -1, 0, this.tree.height);
		setViewport(atts, this.tree.width, this.tree.height);
		setViewbox(atts);
		setOpacity();
		return;
	    }
	    switch(elem.id) {
	     case 2: { // clipPath
		if (clipPathPending)
		    throw new SVGParseException("SVG element 'clipPath' is not allowed as a descendant of 'clipPath' element");
		// clip-path property is not supported on clip paths and their children
		if(context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		String id = getAttrValue(atts, "id");
		if (id==null)
		    throw new SVGParseException("SVG element 'clipPath' should have 'id' attribute");
		// The clip group is not appended to the tree, so its content only serves as a clip;
		// children land in it through curGroup.
		context.curGroup = new GraphicGroup();
		applyTransformAttribute(atts, "transform");
		clipPathPending = true;
		// Stored at the start tag, so children appended later are part of the same group that
		// applyClipping retrieves.
		clipPathTable.put(id, context.curGroup);
		}
		break;
	     case 9: { // marker
		if (clipPathPending)
		    throw new SVGParseException("SVG element 'marker' is not allowed as a descendant of 'clipPath' element");
		String sId = getAttrValue(atts, "id");
		// The default size is 3 times the same 0.6 that drawMarker divides the stroke thickness
		// by.
		double width = getOptionalLength(atts, "markerWidth", 0, 3.0*0.6);
		double height = getOptionalLength(atts, "markerHeight", 0, 3.0*0.6);
		// The marker body is detached from the tree; it is drawn only where drawMarker appends it.
		GraphicGroup markerGroup = new GraphicGroup();
		context.curGroup = markerGroup;
		setViewport(atts, width, height);
		setViewbox(atts);
		setOpacity();
		// Correct anchor point by translation in (-refX, -refY)
		double refx = getOptionalLength(atts, "refX", context.viewportX, 0);
		double refy = getOptionalLength(atts, "refY", context.viewportY, 0);
		// Calculate reference point coordinates in the new system
		double origx = context.curGroup.matrix[0]*refx + context.curGroup.matrix[2]*refy + context.curGroup.matrix[4];
		double origy = context.curGroup.matrix[1]*refx + context.curGroup.matrix[3]*refy + context.curGroup.matrix[5];
		// To keep reference point at the origin, shift the marker to the opposite vector
		if (origx!=0 || origy!=0) {
		    GraphicGroup wrapperGroup = new GraphicGroup();
		    wrapperGroup.translate(-origx, -origy);
		    wrapperGroup.append(markerGroup);
		    markerGroup = wrapperGroup;
		}
		String units = getAttrValue(atts, "markerUnits");
		String orient = getAttrValue(atts, "orient");
		// markerUnits defaults to strokeWidth and orient to 0 when the attributes are absent.
		SVGMarker marker = new SVGMarker(sId, markerGroup, width, height, 
					units==null?"strokeWidth":units, orient==null?"0":orient);
		// Children are appended later to context.curGroup, which stays reachable from the stored
		// marker group, so the marker is complete when it is drawn.
		markerTable.put(sId, marker);
		}
		break;
	     case 3: { // defs
		if (clipPathPending)
		    throw new SVGParseException("SVG element 'defs' is not allowed as a descendant of 'clipPath' element");
		// Opens a child group like g, but without transform or clipping.
		GraphicGroup g = new GraphicGroup();
		context.curGroup.append(g);
		context.curGroup = g;
		setOpacity();
		}
		break;
	     case 5: { // g
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		// Unlike shapes, g always gets its own group, even without transform, clip or opacity.
		GraphicGroup g = new GraphicGroup();
		context.curGroup.append(g);
		context.curGroup = g;
		applyTransformAttribute(atts, "transform");
		applyClipping();
		setOpacity();
		}
		break;
	     case 18: { // text
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		if (context.opacity!=1)
		    textOpacityPending=true;
		// The wrapper group carries the text element's transform, clip and opacity; openTextChunk
		// then adds the flipped chunk group inside it.
		getTransformedGroup(atts);
		openTextChunk(atts);
	       }
	       break;
	     case 20: // tspan
		if (context.opacity!=1 && errHandler!=null)
		    errHandler.warning("Opacity is not supported on SVG 'tspan' element.");
		// A tspan with an x attribute starts a new chunk, which anchors the previous one first;
		// without x it only shifts the pen and keeps the current chunk.
		if (getAttrValue(atts, "x")!=null) {
		    closeTextChunk();
		    openTextChunk(atts);
		} else
		    startTextSpan(atts);
		break;
	     case 22: // style
		if (clipPathPending)
		    throw new SVGParseException("SVG element 'style' is not allowed as a descendant of 'clipPath' element");
		// The exception ends up in the catch below, which reports it and skips the element, so its
		// content never reaches styleText.
		if (stylesheet!=null)
		throw new SVGParseException("Multiple 'style' elements in the SVG file: only the first is retained");
		styleText = new StringBuffer();
		break;
	     case 17: { // svg
		if (clipPathPending)
		    throw new SVGParseException("SVG element 'svg' is not allowed as a descendant of 'clipPath' element");
		// x and y default to 0, and width and height to the full parent viewport.
		double x = getOptionalLength(atts, "x", context.viewportX, 0); 
		double y = getOptionalLength(atts, "y", context.viewportY, 0);
		double width = getOptionalLength(atts, "width", context.viewportX, context.viewportX);
		double height = getOptionalLength(atts, "height", context.viewportY, context.viewportY);
		pushGroup();
		context.curGroup.translate(x, y);
		setViewport(atts, width, height);
		setViewbox(atts);
		applyClipping();
		setOpacity();
		}
		break;
	     case 6: { // image
		if (clipPathPending)
		    throw new SVGParseException("SVG element 'image' is not allowed as a descendant of 'clipPath' element");
		String href = getAttrValue(atts, "xlink:href");
		if (href==null)
		    throw new SVGParseException("svg:image has no xlink:href attribute");
		ExternalImage image = null;
		try {
		    // The href is resolved against the context's base URL; any loading or format failure
		    // becomes an SVGParseException, so the image element is dropped.
		    image = new ExternalImage(imageFactory.makeImage(new URLSpec(context.baseURL, href)));
		} catch (IOException e) {
		    throw new SVGParseException(e.toString());
		} catch (ImageFormatException ife) {
		    throw new SVGParseException(ife.toString());
		} catch(UnregisteredMIMETypeException umte) {
		    throw new SVGParseException(umte.toString());
		}
		// Missing width or height falls back to the image's intrinsic size; a non-positive size
		// draws nothing.
		double width = getOptionalLength(atts, "width", context.viewportX, image.image.width);
		double height = getOptionalLength(atts, "height", context.viewportY, image.image.height);

		if (width<=0 || height<=0)
		    return;
		double x = getOptionalLength(atts, "x", context.viewportX, 0);
		double y = getOptionalLength(atts, "y", context.viewportY, 0);
		// The order is position, viewport clip, the transform attribute, clip, opacity, then
		// scaling of the image's own pixel box into the viewport, and last the y flip within the
		// image height.
		pushGroup();
		context.curGroup.translate(x, y);
		setViewport(atts, width, height);
		String s = getAttrValue(atts, "transform");
		if (s != null)
		    applyTransformAttribute(atts, "transform");
		applyClipping();
		setOpacity();
		scaleToViewport(atts, 0, 0, image.image.width, image.image.height);
		// Set reference point at upper left corner
		context.curGroup.transform(1, 0, 0 , -1, 0, image.image.height);
		context.curGroup.append(image);
		}
		break;
	     case 15: { // rect
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		// width and height are mandatory, and a zero or negative value means the rectangle is not
		// drawn.
		double width = getLength(atts, "width", context.viewportX);
		double height = getLength(atts, "height", context.viewportY);
		if (width<=0 || height<=0)
		    return;
		double x = getOptionalLength(atts, "x", context.viewportX, 0);
		double y = getOptionalLength(atts, "y", context.viewportY, 0);
		String srx = getAttrValue(atts, "rx");
		String sry = getAttrValue(atts, "ry");
		double rx = 0.0, ry = 0.0;
		// When only one corner radius is given the other copies it; both absent leaves a
		// square-cornered rectangle.
		if (srx!=null || sry!=null) {
		    if (srx!=null)
		        rx = context.extractLength(srx, context.viewportX);
		    if (sry!=null)
		        ry = context.extractLength(sry, context.viewportY);
		    if (srx==null)
		        rx = ry;
		    if (sry==null)
		        ry = rx;
		}
		Path p = new Path(
		    context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity);
		if (rx<=0 || ry<=0)
		    p.rectangle(x,y,width,height);
		else {
		    // rounded corner rectangle
		    if (rx*2 > width) rx = width/2;
		    if (ry*2 > height) ry = height/2;
		    p.moveto(x+rx, y);
		    p.lineto(x+width-rx, y);
		    p.quarterarcto(x+width , y+ry, true);
		    p.lineto(x+width, y+height-ry);
		    p.quarterarcto(x+width-rx, y+height, false);
		    p.lineto(x+rx, y+height);
		    p.quarterarcto(x, y+height-ry, true);
		    p.lineto(x, y+ry);
		    p.quarterarcto(x+rx, y, false);
		    p.closepath();
		}
		getTransformedGroup(atts).append(p);
		}
		break;
	     case 7: // line
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		// A line has no interior, so no fill is passed.
		Path p = new Path(null, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity);
		p.moveto(getOptionalLength(atts, "x1", context.viewportX, 0), getOptionalLength(atts, "y1", context.viewportY, 0)); 
		p.lineto(getOptionalLength(atts, "x2", context.viewportX, 0), getOptionalLength(atts, "y2", context.viewportY, 0)); 
		getTransformedGroup(atts).append(p);
		// Markers are added after the path has gone into the transformed group, so they share its
		// transform.
		appendMarkers(p);
		break;
	     case 1: { // circle
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		// Percentages of r refer to the combined viewport measure viewportXY, not to either axis
		// alone.
		double r = getLength(atts, "r", context.viewportXY);
		if (r<=0)
		    return;
		double cx = getOptionalLength(atts, "cx", context.viewportX, 0);
		double cy = getOptionalLength(atts, "cy", context.viewportY, 0);
		p = new Path(
		    context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity);
		p.circle(cx, cy, r);
		getTransformedGroup(atts).append(p);
		}
        break;
	     case 4: { // ellipse
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		double rx = getLength(atts, "rx", context.viewportX);
		double ry = getLength(atts, "ry", context.viewportY);
		if (rx<=0 || ry<=0)
		    return;
		double cx = getOptionalLength(atts, "cx", context.viewportX, 0);
		double cy = getOptionalLength(atts, "cy", context.viewportY, 0);
		p = new Path(
		    context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity);
		p.ellipse(cx, cy, rx, ry);
		getTransformedGroup(atts).append(p);
		}
		break;
	     case 11: // polygon
	     case 12: // polyline
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		p = new Path(
		    context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity);
		String s = getAttrValue(atts, "points");
		if (s==null)
		    throw new SVGParseException("'"+elem.name+"' element misses required 'points' attribute");
		// Coordinates come in x,y pairs separated by commas or whitespace; an odd count throws,
		// which makes the element ignored.
		StringTokenizer st = new StringTokenizer(s, ", \t\r\n");
		boolean firstPoint = true;
		while(st.hasMoreTokens()) {
		    double x = context.extractLength(st.nextToken(), context.viewportX);
		    if (!st.hasMoreTokens())
			throw new SVGParseException("Odd number of tokens in 'points' attribute");
		    double y = context.extractLength(st.nextToken(), context.viewportY);
		    if (firstPoint) {
		       p.moveto(x, y);
		       firstPoint = false;
		    } else
			p.lineto(x, y);
		}
		if (elem.id == 11) // polygon is closed
		    p.closepath();
		
		getTransformedGroup(atts).append(p);
		appendMarkers(p);
		break;
	     case 10: { // path
		if (clipPathPending && context.clipPath!=null && errHandler!=null) {
		    context.clipPath=null;
		    errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
		}
		p = new Path(
		    context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity);
		SVGAttrValue.PathData data = new SVGAttrValue.PathData(getAttrValue(atts, "d"));
		// The cubic_cp and quad_cp pairs hold the vector from the last control point to the
		// current point; S, s, T and t add it to the current point to reflect that control point.
		// Every other command resets them to zero, so the reflected point is then the current
		// point.
		double cubic_cpx=0, cubic_cpy=0, quad_cpx=0, quad_cpy=0;
		for(Enumeration e = data.chunks.elements(); e.hasMoreElements(); ) {
		    SVGAttrValue.PathData.Chunk ch = (SVGAttrValue.PathData.Chunk)e.nextElement();
		    switch(ch.command) {
		     case 'A':
			p.arcto(ch.params[0], ch.params[1], ch.params[2], ch.params[3]!=0, ch.params[4]!=0, ch.params[5], ch.params[6]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'a':
			p.arcto(ch.params[0], ch.params[1], ch.params[2], ch.params[3]!=0, ch.params[4]!=0, p.curX+ch.params[5], p.curY+ch.params[6]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'C':
			p.curveto(ch.params[0], ch.params[1], ch.params[2], ch.params[3], ch.params[4], ch.params[5]);
			// Example: C 0 0 10 0 20 10 leaves (10, 10), so a following S starts with control
			// point (30, 20).
			cubic_cpx=ch.params[4]-ch.params[2]; cubic_cpy=ch.params[5]-ch.params[3]; 
			quad_cpx=quad_cpy=0;
			break;
		     case 'c':
			p.curveto(p.curX+ch.params[0], p.curY+ch.params[1], p.curX+ch.params[2], p.curY+ch.params[3], p.curX+ch.params[4], p.curY+ch.params[5]);
			cubic_cpx=ch.params[4]-ch.params[2]; cubic_cpy=ch.params[5]-ch.params[3]; 
			quad_cpx=quad_cpy=0;
			break;
		     case 'H':
			p.lineto(ch.params[0], p.curY);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'h':
			p.lineto(p.curX+ch.params[0], p.curY);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'L':
			p.lineto(ch.params[0], ch.params[1]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'l':
			p.lineto(p.curX+ch.params[0], p.curY+ch.params[1]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'M':
			p.moveto(ch.params[0], ch.params[1]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'm':
			p.moveto(p.curX+ch.params[0], p.curY+ch.params[1]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'Q':
			p.quadcurveto(ch.params[0], ch.params[1], ch.params[2], ch.params[3]);
			quad_cpx=ch.params[2]-ch.params[0]; quad_cpy=ch.params[3]-ch.params[1];
			cubic_cpx=cubic_cpy=0;
			break;
		     case 'q':
			p.quadcurveto(p.curX+ch.params[0], p.curY+ch.params[1], p.curX+ch.params[2], p.curY+ch.params[3]);
			quad_cpx=ch.params[2]-ch.params[0]; quad_cpy=ch.params[3]-ch.params[1];
			cubic_cpx=cubic_cpy=0;
			break;
		     case 'S':
			p.curveto(p.curX+cubic_cpx, p.curY+cubic_cpy, ch.params[0], ch.params[1], ch.params[2], ch.params[3]);
			cubic_cpx=ch.params[2]-ch.params[0]; cubic_cpy=ch.params[3]-ch.params[1]; 
			quad_cpx=quad_cpy=0;
			break;

		     case 's':
			p.curveto(p.curX+cubic_cpx, p.curY+cubic_cpy, p.curX+ch.params[0], p.curY+ch.params[1], p.curX+ch.params[2], p.curY+ch.params[3]);
			cubic_cpx=ch.params[2]-ch.params[0]; cubic_cpy=ch.params[3]-ch.params[1]; 
			quad_cpx=quad_cpy=0;
			break;
		     case 'T': {
			// Control point is reflected relative to the start point of this segment
			double ctrlX = p.curX+quad_cpx, ctrlY = p.curY+quad_cpy;
			p.quadcurveto(ctrlX, ctrlY, ch.params[0], ch.params[1]);
			quad_cpx=ch.params[0]-ctrlX; quad_cpy=ch.params[1]-ctrlY;
			cubic_cpx=cubic_cpy=0;
			}
			break;
		     case 't':
			p.quadcurveto(p.curX+quad_cpx, p.curY+quad_cpy, p.curX+ch.params[0], p.curY+ch.params[1]);
			// params are relative here, so the new vector is the relative end point minus the old
			// vector, which equals the end point minus the control point in absolute terms.
			quad_cpx=ch.params[0]-quad_cpx; quad_cpy=ch.params[1]-quad_cpy;
			cubic_cpx=cubic_cpy=0;
			break;
		     case 'V':
			p.lineto(p.curX, ch.params[0]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'v':
			p.lineto(p.curX, p.curY+ch.params[0]);
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;
		     case 'Z':
		     case 'z':
			p.closepath();
			cubic_cpx=cubic_cpy=quad_cpx=quad_cpy=0;
			break;

		     // Reached only if the parsed path data holds a command this switch does not handle.
		     default:
			throw new SVGParseException("Internal error: invalid command in parsed path data");
		    }
		}
		getTransformedGroup(atts).append(p);
		appendMarkers(p);
	       }
	       break;

	     case 27: { // barcode
		// The barcode receives all attributes plus the viewport size and is appended directly,
		// with no transform, clip or opacity group.
		Barcode barcode = new Barcode(
		    getAttrValue(atts, "value"), 
		    getAttrValue(atts, "type"),
		    context.viewportX, context.viewportY, atts
		);
		context.curGroup.append(barcode);
		break;
		}

	     default: // skip
		break;
	    }
	} catch (Exception e) {
	    if (errHandler!=null)
		errHandler.error("SVG element '"+elem.name+"' ignored: "+e.toString());
	    context = context.prev;
	    skip = 1;
	}
    }
    
    // Marker table
    private SVGMarker retrieveMarker(String sId) {
	return sId==null? null : (SVGMarker)markerTable.get(sId);
    }
    
    private void appendMarkers(Path path) throws SVGParseException {
	// Shapes inside a clipPath never get markers.
	if (clipPathPending)
	    return;
	SVGMarker markerStart = retrieveMarker(context.markerStart);
	SVGMarker markerMid = retrieveMarker(context.markerMid);
	SVGMarker markerEnd = retrieveMarker(context.markerEnd);
	// Each non-empty subpath gets a start marker, mid markers and an end marker; the closing
	// vector points from the last segment's end back to the subpath start.
	for(Enumeration esubs = path.subs.elements(); esubs.hasMoreElements(); ) {
	    Subpath sub = (Subpath)esubs.nextElement();
	    if (sub.segs.isEmpty())
		continue;
	    Enumeration esegs = sub.segs.elements();
	    Subpath.Segment firstSeg = (Subpath.Segment)esegs.nextElement();
	    Subpath.Segment lastSeg = (Subpath.Segment)sub.segs.last();
	    double closureSlopeX = sub.startX - lastSeg.xend;
	    double closureSlopeY = sub.startY - lastSeg.yend;
	    // Get markers for beginning of sub
	    if (!sub.closed)
	        drawMarker(markerStart, sub.startX, sub.startY, 0, 0, firstSeg.startSlopeX(), firstSeg.startSlopeY());
	    else if (sub.startX==lastSeg.xend && sub.startY==lastSeg.yend)
	        drawMarker(markerStart, sub.startX, sub.startY, lastSeg.endSlopeX(), lastSeg.endSlopeY(), 
		    firstSeg.startSlopeX(), firstSeg.startSlopeY());
	    else
	        drawMarker(markerStart, sub.startX, sub.startY, closureSlopeX, closureSlopeY, firstSeg.startSlopeX(), firstSeg.startSlopeY());
	    // Mid markers between segments
	    Subpath.Segment prevSeg = firstSeg;
	    while (esegs.hasMoreElements()) {
		Subpath.Segment nextSeg = (Subpath.Segment)esegs.nextElement();
		// Zero-length segments are skipped without updating prevSeg, so the next mid marker uses
		// the incoming direction of the last segment that has length.
		if (nextSeg.startSlopeX()==0 && nextSeg.startSlopeY()==0)
		    continue;
		// Mid markers are drawn only at segments whose beginsArc flag is set.
		if (nextSeg.beginsArc)
	            drawMarker(markerMid, nextSeg.xbeg, nextSeg.ybeg, prevSeg.endSlopeX(), prevSeg.endSlopeY(), nextSeg.startSlopeX(), nextSeg.startSlopeY());
		prevSeg=nextSeg;
	    }
	    // Get markers for end of sub
	    if (!sub.closed) {
		// Open path: end marker at the last point
	        drawMarker(markerEnd, lastSeg.xend, lastSeg.yend, lastSeg.endSlopeX(), lastSeg.endSlopeY(), 0, 0);
	    } else if (sub.startX==lastSeg.xend && sub.startY==lastSeg.yend)
	        drawMarker(markerEnd, lastSeg.xend, lastSeg.yend, lastSeg.endSlopeX(), lastSeg.endSlopeY(), 
		    firstSeg.startSlopeX(), firstSeg.startSlopeY());
	    else {
		// Closed sub with an implicit closing segment: mid marker at its start, end marker at the start point
	        drawMarker(markerMid, lastSeg.xend, lastSeg.yend, lastSeg.endSlopeX(), lastSeg.endSlopeY(), closureSlopeX, closureSlopeY);
	        drawMarker(markerEnd, sub.startX, sub.startY, closureSlopeX, closureSlopeY, firstSeg.startSlopeX(), firstSeg.startSlopeY());
	    }
	}
    }
    
    protected void drawMarker(SVGMarker marker, 
		double x, double y, 
		double slopeInX, double slopeInY, 
		double slopeOutX, double slopeOutY) {
	// A missing marker, a zero size, or strokeWidth units with no stroke or zero thickness draws
	// nothing.
	if (marker==null || marker.width==0 || marker.height==0)
	    return;
	if (marker.useStrokeWidth && (context.stroke==null || context.stroke.thickness==0))
	    return;
	// pushGroup makes the marker instance the current group; restoring the parent afterwards keeps
	// later markers and siblings from nesting inside it.
	GraphicGroup parentGroup = context.curGroup;
	GraphicGroup g = pushGroup();
	g.translate(x, y);
	if (marker.autoRotate) {
	    // With auto orientation the marker follows the bisector of the unit incoming and outgoing
	    // directions. Example: in (1,0) and out (0,1) sum to (1,1)/√2, a 45 degree turn.
	    double lenIn = Math.sqrt(slopeInX*slopeInX + slopeInY*slopeInY);
	    double lenOut = Math.sqrt(slopeOutX*slopeOutX + slopeOutY*slopeOutY);
	    double sumX, sumY, lenSum;
	    if (lenIn == 0) {
		// When one direction is missing, as at the ends of an open subpath, the other direction
		// alone is used.
		sumX=slopeOutX; sumY=slopeOutY; lenSum=lenOut; 
	    } else if (lenOut == 0) {
		sumX=slopeInX; sumY=slopeInY; lenSum=lenIn; 
	    } else {
		sumX = slopeInX/lenIn + slopeOutX/lenOut;
		sumY = slopeInY/lenIn + slopeOutY/lenOut;
		lenSum = Math.sqrt(sumX*sumX + sumY*sumY);
		if (lenSum == 0) {
		    // Segments return; turn 90 degrees
		    sumX=slopeInY;
		    sumY=-slopeInX;
		    lenSum=lenIn;
		}
	    }
	    // lenSum is zero only when both directions are zero, and then no rotation is applied.
	    if (lenSum!=0) {
		sumX/=lenSum;
		sumY/=lenSum;
		g.transform(sumX, sumY, -sumY, sumX, 0, 0);
	    }
	} else
	    g.rotate(marker.orientation);
	if (marker.useStrokeWidth) {
	    // Example: a stroke thickness of 1.2 gives a factor of 2.
	    double factor = context.stroke.thickness/0.6;
	    g.scale(factor, factor);
	}
	// The same body group is appended under every marker instance rather than being rebuilt each
	// time.
	g.append(marker.body);
	context.curGroup = parentGroup;
    }

    //////////////////////////////////////////////////////////////////////////
    // Text layout: defines final position of glyph outlines added to a text
    //////////////////////////////////////////////////////////////////////////


    public void openTextChunk(Attributes atts) throws SVGParseException {
	// Only the first value of x is used; the remaining values in the list are ignored.
	String sX = getFirstTokenFromAttr(atts, "x");
	if (sX!=null)
	    nextGlyphPosX = context.extractLength(sX, context.viewportX);
	startTextSpan(atts);
	// Create group to hold text chunk. This will be altered later to comply with text-anchor
	context.curGroup.append(textGroup = new GraphicGroup());
	// The y flip undoes the root group's flip so glyphs stand upright; for that reason
	// startTextSpan negates y and dy.
	textGroup.scale(1, -1);
	textOriginX = textOffsetX = nextGlyphPosX;
	textOriginY = textOffsetY = nextGlyphPosY;
	// The anchor is captured when the chunk opens, so an anchor set on a later tspan without x
	// does not change this chunk.
	currentTextAnchor = context.textAnchor;
	drawNextBlank = context.preserveSpace;
    }

    public void closeTextChunk() {
	// Align everything according to the alignment mode
	switch(currentTextAnchor)  {
	case 1: // middle
	  // Example: a chunk from 0 to 40 is shifted by -20 and the pen set to 20, so text in the next
	  // chunk continues after the shifted end.
	  textGroup.translate((textOriginX-textOffsetX)/2.0, (textOriginY-textOffsetY)/2.0);
	  textOffsetX+=(textOriginX-textOffsetX)/2.0;
	  nextGlyphPosX = textOffsetX;
	  textOffsetY+=(textOriginY-textOffsetY)/2.0;
	  nextGlyphPosY = textOffsetY;
	  break;
	case 2: // end
	  // Shifts the chunk by its full extent so it ends at its starting point.
	  textGroup.translate((textOriginX-textOffsetX), (textOriginY-textOffsetY));
	  textOffsetX = textOriginX;
	  nextGlyphPosX = textOffsetX;
	  textOffsetY = textOriginY;
	  nextGlyphPosY = textOffsetY;
	  break;
	default: break;
	}
	// After this no text is laid out until another chunk is opened.
	textGroup = null;
    }

    public void startTextSpan(Attributes atts) throws SVGParseException {

	// y is absolute and replaces the pen's y, while dx and dy add to the pen; only the first value
	// of each list is used.
	String sY = getFirstTokenFromAttr(atts, "y");

	if (sY!=null)
	    nextGlyphPosY = -context.extractLength(sY, context.viewportY);
	String sDX = getFirstTokenFromAttr(atts, "dx");
	if (sDX!=null)
	    nextGlyphPosX += context.extractLength(sDX, context.viewportX);
	String sDY = getFirstTokenFromAttr(atts, "dy");
	if (sDY!=null)
	    nextGlyphPosY -= context.extractLength(sDY, context.viewportY);
	String sR = getFirstTokenFromAttr(atts, "rotate");
	if (sR!=null) {
	    // The rotation stays on this element's context and applies to every glyph laid out while
	    // that context is current.
	    context.textRotate = new SVGAttrValue.Angle(sR).angle;
	}
    }

    String getFirstTokenFromAttr(Attributes atts, String name) throws SVGParseException {
	String s = getAttrValue(atts, name);
	if (s==null) return null;
	// Splits on whitespace and commas; an empty or blank value yields null, so the attribute is
	// treated as absent.
	StringTokenizer st = new StringTokenizer(s, " \n\r\t,");
	return st.hasMoreTokens()? st.nextToken() : null;
    }

	// Takes the input file name; if an output file is specified, it is used as well
    public static void main(String[] args) throws Exception {
    	String outfile = null;
	// With one argument the output name is the input name plus ".ps"; with two the second is used;
	// any other count prints usage and exits.
	if (args.length==1) {
	    outfile = args[0] + ".ps";
	    System.out.println("Dumping graphic tree to "+outfile);
	}
	else if (args.length==2) outfile = args[1];
	else {
	    System.out.println("Usage: com.ixrivia.svg.SVGParserHandler <input file name> [<output file name>]");
	    System.exit(0);
	}

	XMLReader parser = XMLReaderFactory.createXMLReader();
	ErrorHandler eh = new DefaultErrorHandler();
	// The same URL cache is shared by the font catalog and the image factory.
	URLCache uch = new URLCache();
	FontCatalog fc = new FontCatalog(uch, eh);
	ImageFactory imf = new ImageFactory(fc, uch, eh);
	// Width and height 0 let the root svg element's own attributes decide the tree size.
	SVGParserHandler svghandler = new SVGParserHandler(imf, fc, eh, 0, 0);
	parser.setContentHandler(svghandler);
	InputSource src = new com.ixrivia.sax.InputSource(new URLSpec(args[0]));
	parser.parse(src);

	// The dump happens only after parse returns, when the whole document has been turned into the
	// tree.
	svghandler.tree.dump(new PrintStream(new FileOutputStream(outfile)), "");
    }


}
