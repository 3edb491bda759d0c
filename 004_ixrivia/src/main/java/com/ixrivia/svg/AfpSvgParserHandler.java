/*
 * Converts an SVG document, delivered as SAX events, into an ImageTree of nested GraphicGroup
 * nodes holding paths, images, text runs and barcodes. For each element, startElement pushes an
 * SVGParserContext linked to its parent through prev, applies attribute and stylesheet properties,
 * and dispatches on the element id to build geometry. endElement finishes style, text and clipPath
 * state and pops the context. characters lays out the glyphs of the open text chunk from font
 * metrics, kerning and spacing. clipPath and marker definitions are stored by id and looked up
 * only when a later element references them, so a definition must come earlier in the document
 * than its use.
 */
package com.ixrivia.svg;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.KernVector;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.SvgLevelParams;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.vector.Barcode;
import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.FontSpec;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.PaintSpec;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.StrokeSpec;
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
 * The main part of the SVG parser. This class implements xml event handlers.
 *
 * For the time being, the class has auxiliary methods for checking
 * attribute values.
 */

public class AfpSvgParserHandler extends com.ixrivia.svg.ParserHandler
{

	/**
	 * A width or height of 0.0 here leaves the tree size open; the root svg element's required
	 * width and height attributes then fill it in.
	 */
	AfpSvgParserHandler(ImageFactory imf, FontCatalog fc, ErrorHandler eh, SvgLevelParams usingSvgLevelParams, double width, double height) {
		this.imageFactory = imf;
        this.fontCatalog  = fc;
        this.errHandler   = eh;
        this.tree         = new ImageTree(width, height);
        this.usingSvgLevelParams = usingSvgLevelParams;
    }

	Hashtable idtable = new Hashtable();

	/**
	 * Depth counter for ignored subtrees. At 0 elements are processed; once positive, startElement
	 * increments it and endElement decrements it, so the end tag of the element that set it brings
	 * it back to 0. For example, skip set to 1 at <foo>, nested <bar> makes 2, </bar> makes 1,
	 * </foo> makes 0. Whenever it is set, that element's context has already been popped or was
	 * never pushed, because endElement returns early without popping while skip is positive.
	 */
	int                 skip = 0;
    
    /**
     * Set of white space characters.
     */
    public static final String WHITESPACE = " \t\n\r";

    private final ImageFactory imageFactory;
    private final ErrorHandler errHandler;
    private final FontCatalog fontCatalog;

    /**
     * One cache instance is passed to every context created in startElement, so resolved fonts are
     * shared across the whole document.
     */
    protected final Hashtable fontCache = new Hashtable();

    /**
     * Current element's context; each new one links to its parent through prev, and endElement
     * restores the parent. It is null until the first element starts.
     */
    private SVGParserContext    context = null;
    /**
     * Built from the text of the first style element when its end tag arrives; every later
     * startElement passes it to setProperties. A second style element is rejected while this is
     * non-null.
     */
    private StyleSheet          stylesheet = null;
    /**
     * Non-null only between the start and end of a style element; characters appends to it, and
     * startElement skips any child element while it is set.
     */
    StringBuffer                styleText = null;
    /**
     * Handed to every new context, which resolves relative references such as image hrefs against
     * it.
     */
    private URLSpec baseURL                 = null;

    /** Forced coordinate system origin for the current text chunk. */
    public double textOriginX = 0.0, textOriginY = 0.0;
    /** Current X,Y position within the text chunk. */
    public double textOffsetX = 0.0, textOffsetY = 0.0;
    /** Current value of 'text-anchor' property. */
    public int    currentTextAnchor = Integer.MIN_VALUE;
    /** X,Y position for the next glyph. */
    public double nextGlyphPosX = 0.0, nextGlyphPosY = 0.0;
    /** A list of values for tspan's x attr. */
    public List   textX = null;
    /** A list of values for tspan's y attr. */
    public List   textY = null;
    /** A list of values for tspan's dx attr. */
    public List   textDX = null;
    /** A list of values for tspan's dy attr. */
    public List   textDY = null;
    /** A list of values for tspan's rotate attr. */
    public List   textRotate = null;
    /** Text chunk's group element. */
    public GraphicGroup textGroup = null;

    /**
     * Whether the next blank advances the pen. A glyph sets it to true and a blank resets it to
     * preserveSpace, so without preserved space a run of blanks advances only once. openTextChunk
     * also sets it to preserveSpace, so leading blanks do not advance either.
     */
    boolean drawNextBlank = false;
    /**
     * Metrics of the previous glyph, used to look up the kerning pair. Blanks and every element
     * start and end reset it, so kerning never spans a word gap or a tspan boundary.
     */
    CharMetrics   lastMetric      = null;
    /**
     * Text node that the next glyph may be appended to. When it is null, the next glyph starts a
     * new Text node.
     */
    Text          lastTextContour      = null;
    boolean       textOpacityPending    = false;
    /**
     * True between the start and end of a clipPath element. While set, nested structural elements
     * are rejected, clip-path is cleared from shapes, and markers are not drawn.
     */
    boolean       clipPathPending = false;

    /**
     * Maps a clipPath id to the detached group that collects its shapes; applyClipping attaches
     * the stored group by reference, so several elements can share one clip group.
     */
    final Hashtable clipPathTable       = new Hashtable();
    /**
     * Maps a marker id to its SVGMarker; appendMarkers looks entries up through retrieveMarker.
     */
    final Hashtable markerTable         = new Hashtable();
    
    /**
     * Set by a barcode element and cleared at the start of every svg element. While it is set,
     * later path, rect and text elements are dropped.
     */
    private boolean isBarcodePresent;
    
    /**
     * Feature switches. isUseSvg gates most shapes, images, markers and tspans; isUseBarcodes
     * gates barcode. When both are off, endElement only unwinds the context.
     */
    private SvgLevelParams usingSvgLevelParams;    

    /**
     * Sets the base URL of the currently processed file. Used for loading
     * external resources.
     */
    public void setBaseURL(URLSpec url)
    {
		this.baseURL = url;
    }

    /**
     * For a required length attribute. A missing attribute throws, and the catch in startElement
     * turns that into skipping the whole element. base is the reference length passed on to
     * extractLength; at the call sites it is a viewport dimension or 0.0.
     */
    private double getLength(Attributes atts, String name, double base)
        throws SVGParseException
    {
        String s = getAttrValue(atts, name);
        if( s == null ) {
            throw new SVGParseException("Missing attribute "+name+
                                        " on element "+context.element.name);
        } else
            return context.extractLength( s, base);
    }

    /**
     * For an optional length attribute. An absent attribute yields dflt silently. A malformed one
     * is reported and also yields dflt, so a bad value such as width="abc" on image falls back to
     * the image's natural width instead of dropping the element.
     */
    private double getOptionalLength(Attributes atts, String name, double base, double dflt)
      throws SVGParseException
    {
      String s = getAttrValue(atts, name);
      if( s == null )
        return dflt;
      else {
        try {
          return context.extractLength( s, base);
        } catch(SVGParseException e) {
          if( errHandler!=null )
            errHandler.error( "Attribute ignored: "+name+"=\""+s+"\"; "+e.getMessage());
          return dflt;
        }
      }
    }

    /**
     * Returns the value of the specified attribute, resolving the 'xml:'
     * and 'xlink:' prefixes to their namespaces.
     */
    private static String getAttrValue(Attributes atts, String name)
    {
        String uri = "";
        if (name.startsWith("xml:")) {
            uri = "http://www.w3.org/XML/1998/namespace";
            name = name.substring(4);
        }
        else if (name.startsWith("xlink:")) {
            uri = "http://www.w3.org/1999/xlink";
            name = name.substring(6);
        }
        return atts.getValue(uri, name);
    }

    /**
     * Applies each transform step, in list order, to context.curGroup. The caller must already
     * have made the element's own group current; otherwise the steps would land on the parent
     * group and affect its later children.
     */
    private void applyTransformAttribute(Attributes atts, String name)
        throws SVGParseException
    {
        String s = getAttrValue(atts, name);
        if( s == null )
            return;

        SVGAttrValue.TransformList tl = new SVGAttrValue.TransformList(s);
        for(Enumeration e = tl.transforms.elements(); e.hasMoreElements();) {
            SVGAttrValue.TransformList.Transform t = (SVGAttrValue.TransformList.Transform) e.nextElement();
            if( "matrix".equals(t.type) )
                context.curGroup.transform( t.params[0], t.params[1], t.params[2],
                                            t.params[3], t.params[4], t.params[5]);
            else if( "translate".equals(t.type) )
                context.curGroup.translate( t.params[0], t.params[1]);
            else if( "rotate".equals(t.type) ) {
                // rotate(a cx cy) becomes translate to the centre, rotate, translate back, so the
                // turn happens around (cx, cy) rather than the origin.
                context.curGroup.translate( t.params[1], t.params[2]);
                context.curGroup.rotate( t.params[0]);
                context.curGroup.translate( -t.params[1], -t.params[2]);
            } else if( "scale".equals(t.type) )
                context.curGroup.scale( t.params[0], t.params[1]);
            else if( "skewX".equals(t.type) )
                context.curGroup.skew( t.params[0], 0.0);
            else if( "skewY".equals(t.type) )
                context.curGroup.skew( 0.0, t.params[0]);
            else throw new SVGParseException("Internal error: incorrect transformation step "+t.type);
        }
    }

    /**
     * Returns the group for the current SVG element. A new group is pushed
     * on the current graphic tree only if the element has a transform,
     * an opacity other than 1 or a clip path; otherwise the current group
     * is returned.
     * <p>
     * This method also applies transform, clip and opacity properties to the
     * current element.
     */
    private GraphicGroup getTransformedGroup(Attributes atts)
        throws SVGParseException
    {
        String s = getAttrValue(atts, "transform");
        // A group is pushed only when one of the three properties needs a carrier. Otherwise the
        // element's shape is appended straight into the current group, which must then stay
        // unchanged.
        if( s!=null || context.opacity != 1.0d || context.clipPath!=null ) {
            // Need to create a group simply to bear the needed transformation
            // of opacity property. If no group is created, it is engulfed in
            // some group and the transformation that needs the group is undone
            // when that group is exited.
            pushGroup();
        }

        // Without a pushed group, all three calls leave the parent untouched: the transform is
        // absent, applyClipping returns on a null clipPath, and setOpacity does nothing at 1.0.
        if( s!=null ) applyTransformAttribute(atts, "transform");
        if( context.clipPath!=null ) applyClipping();
        setOpacity();

        return context.curGroup;
    }

    private void setOpacity()
        throws SVGParseException
    {
        // Writes only when the opacity is not 1.0, so a fully opaque element keeps the group's own
        // opacity value.
        if( context.opacity != 1.0d ) {
            context.curGroup.opacity = context.opacity;
        }
    }

    private void applyClipping()
        throws SVGParseException
    {
        if( context.clipPath==null )
            return;

        // An unknown id is reported and the element is drawn unclipped. A clip group with no
        // children is also ignored, so an empty clipPath hides nothing.
        GraphicGroup clipGroup = (GraphicGroup)clipPathTable.get(context.clipPath);
        if( clipGroup==null ) {
            if( errHandler!=null )
                errHandler.error("No 'clipPath' element found with id='"+context.clipPath+"'");
            return;
        }

        if( clipGroup.children.length()==0 )
            return;

        context.curGroup.clippath = clipGroup;
    }

    /**
     * Pushes a new group element on the current graphic tree. This method
     * prepares data for a group element which will be on top of a graphic
     * sub-tree corresponding to the current SVG element being processed.
     * This method ensures that the new group returned by this method is
     * linked into the parent (current) group and is set as the current group.
     * If the current SVG element requires a group as per the specification,
     * the wrapper method getTransformedGroup must be called.
     */
    private GraphicGroup pushGroup()
    {
        // The new group is appended to the current group before it becomes current, so it stays in
        // the tree. It remains current for the rest of this element's context; drawMarker saves
        // and restores curGroup itself because it pushes outside that pattern.
        GraphicGroup g = new GraphicGroup();
        if( context.curGroup!=null ) context.curGroup.append(g);
        context.curGroup = g;
        return g;
    }

    /**
     * Applies the overflow property of the element being processed. This uses
     * the viewport width and height in the context values. Therefore those
     * value need to be obtained from width and height attribs of the element in
     * the cases when they are applicable and initialized before calling this
     * method.
     */
    private void setViewport(Attributes atts, double width, double height)
      throws SVGParseException
    {
      // The viewport is recorded first so that descendants resolve lengths against it. An overflow
      // value of 1 leaves the content unclipped; any other value clips to the rectangle
      // (0,0)-(width,height) in the current group's coordinates.
      context.setViewport(width, height);
      if( context.overflow == 1 )
        return;
      context.curGroup.clipRect(0.0, 0.0, width, height);
    }

    /**
     * Extracts the viewBox attribute from the passed attributes
     * set and applies it. This method assumes that the width and height of
     * the current viewport are already set in the context.viewportX/Y.
     */
    private void setViewbox(Attributes atts)
        throws SVGParseException
    {
        // Expects exactly four numbers separated by commas or whitespace, for example "0 0 100
        // 50". A zero width or height is rejected because scaleToViewport divides by both.
        String s = getAttrValue(atts, "viewBox");
        if( s==null )
          return;

        StringTokenizer st = new StringTokenizer(s, ", \t\n\r");
        if( !st.hasMoreTokens() )
          throw new SVGParseException("Invalid viewBox attribute: no data");
        double minX = (new SVGAttrValue.Length(st.nextToken())).len;
        if( !st.hasMoreTokens() )
          throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 1 found");
        double minY = (new SVGAttrValue.Length(st.nextToken())).len;
        if( !st.hasMoreTokens() )
          throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 2 found");
        double width = (new SVGAttrValue.Length(st.nextToken())).len;
        if( width == 0.0 )
          throw new SVGParseException("Invalid viewBox attribute: width is 0");
        if( !st.hasMoreTokens() )
          throw new SVGParseException("Invalid viewBox attribute: required 4 numbers, only 3 found");
        double height = (new SVGAttrValue.Length(st.nextToken())).len;
        if( height == 0.0 )
          throw new SVGParseException("Invalid viewBox attribute: height is 0");
        if( st.hasMoreTokens() )
          throw new SVGParseException("Invalid viewBox attribute: extra data after 4 numbers");

        scaleToViewport( atts, minX, minY, width, height);
    }

    /**
     * Maps the box (minX, minY, width, height) onto the recorded viewport according to
     * preserveAspectRatio. Example: a 200x100 viewport with viewBox 0 0 100 100 and the default
     * xMidYMid meet gives scaleX=2 and scaleY=1. The smaller factor, 1, is chosen, and the
     * translation ((200/1-100)*0.5, (100/1-100)*0.5) = (50,0) centres the box horizontally.
     */
    private void scaleToViewport(Attributes atts, double minX, double minY, double width, double height)
      throws SVGParseException
    {
        // Parse the value of preserveAspectRatio. The following variables
        // are used for it:
        // preserveRatio is true if aspect ratio is preserved, false otherwise
        // toSmallerSize is true if the scaling factor shall be the smaller one
        //      of two corresponding scaling factors for X and Y axis, false
        //      if the bigger one
        // hAlign and vAlign define how the coordinate system origin shall be
        //      placed. They must be between 0 (flush to left/up corner) and 1
        //      (flush to right/down corner). The default values will place
        //      the image in the middle.
        boolean preserveRatio = true, toSmallerSize = true;
        double hAlign = 0.5, vAlign = 0.5;

        String s = getAttrValue(atts, "preserveAspectRatio");
        if( s!=null ) {
            StringTokenizer st = new StringTokenizer(s);
            if( !st.hasMoreTokens() )
              throw new SVGParseException("Invalid preserveAspectRatio attribute: no data");
            String align = st.nextToken();
            // The defer keyword is accepted and otherwise ignored; the alignment is taken from the
            // token that follows it.
            if( align.equals("defer") ) {
              if( !st.hasMoreTokens() )
                throw new SVGParseException("Invalid preserveAspectRatio attribute: 'defer' shall be followed by alignment specifier");
              align = st.nextToken();
            }
            if( "none".equals(align) )
              preserveRatio = false;
            else if( "xMinYMin".equals(align) ) {
              hAlign = 0.0; vAlign = 0.0;
            } else if( "xMinYMid".equals(align) ) {
              hAlign = 0.0; vAlign = 0.5;
            } else if( "xMinYMax".equals(align) ) {
              hAlign = 0.0; vAlign = 1.0;
            } else if( "xMidYMin".equals(align) ) {
              hAlign = 0.5; vAlign = 0.0;
            } else if( "xMidYMid".equals(align) ) {
              hAlign = 0.5; vAlign = 0.5;
            } else if( "xMidYMax".equals(align) ) {
              hAlign = 0.5; vAlign = 1.0;
            } else if( "xMaxYMin".equals(align) ) {
              hAlign = 1.0; vAlign = 0.0;
            } else if( "xMaxYMid".equals(align) ) {
              hAlign = 1.0; vAlign = 0.5;
            } else if( "xMaxYMax".equals(align) ) {
              hAlign = 1.0; vAlign = 1.0;
            } else throw new SVGParseException("Invalid alignment value in preserveAspectRatio: "+align);
            // Only a third token of "slice" changes the mode; "meet" or any other word keeps the
            // smaller factor.
            if( st.hasMoreTokens() ) {
              if( "slice".equals(st.nextToken()) )
                toSmallerSize = false;
            }
        }

        // Calculate scaling factors for X and Y axis so they transform the
        // specified rectangle to fit the specified viewport.
        double scaleX = context.viewportX/width;
        double scaleY = context.viewportY/height;

        if( preserveRatio ) {
            // Choose the smaller of two scaling factors (toSmallerSize=true)
            // or the bigger (toSmallerSize=false). Note toSmallerSize==true,
            // and toSmallerSize==(scaleX<scaleY) yield true; both false also
            // yield true. That is why "equal" comparison is used.
            double scaleXY = (scaleX<scaleY) == toSmallerSize ? scaleX : scaleY;
            // Scales uniformly and moves (minX, minY) to the origin. The translate that follows is
            // in scaled units, which is why the viewport is divided by scaleXY. With slice in the
            // example above, scaleXY=2 and the offset is ((100-100)*0.5, (50-100)*0.5) = (0,-25).
            pushGroup().transform(scaleXY,0.0, 0.0,scaleXY, -minX*scaleXY,-minY*scaleXY);
            context.curGroup.translate(
              ( context.viewportX/scaleXY - width ) * hAlign,
              ( context.viewportY/scaleXY - height) * vAlign
            );
        } else pushGroup().transform(scaleX,0.0, 0.0,scaleY, -minX*scaleX,-minY*scaleY);

        // From here on, descendants draw in viewBox units, so the viewport recorded for their
        // percentage lengths becomes the viewBox size.
        context.setViewport(width, height);
    }

    // ContentHandler stuff
    public void characters(char[] ch,int start,int length)
        throws SAXException
    {
        // Text inside a skipped subtree is discarded.
        if( skip>0 )
            return;

        // Defensive: <style> can't be within descedant elements
        if( styleText!=null ) {
            styleText.append(ch, start, length);
        } else if( context.fonts==null || context.fonts.length==0 || context.fonts[0]==null ) {
            // Hopeless situation, can't do anything reasonable
            return;
        } else if( textGroup==null ) {
            return;
        } else {

            // The blank width comes from the first font in priority order that defines a space
            // glyph.
            CharMetrics spaceGlyph = null;
            for( int i = 0; i<context.fonts.length && spaceGlyph == null; i++ )
            {
                spaceGlyph = context.fonts[i].getMetric().ucm(' ');
            }

            // The primary font's missing glyph sets the advance for characters no font can draw; a
            // space glyph stands in when the font has no missing glyph.
            CharMetrics missingGlyph = context.fonts[0].getMetric().missingGlyph;
            if( missingGlyph==null ) missingGlyph = spaceGlyph;
            // Metric widths are in thousandths of the font size. Example: fontSize 12, fontStretch
            // 1 and a space wx of 250 give 12*250/1000 = 3.0, plus wordSpacing.
            double spaceWidth = context.fontSize * context.fontStretch;
            if(      spaceGlyph   != null ) spaceWidth *= spaceGlyph  .wx/1000.0d;
            else if( missingGlyph != null ) spaceWidth *= missingGlyph.wx/1000.0d;
            spaceWidth += context.wordSpacing;

            // Characters found in no font are not drawn, but the pen still advances by this width,
            // so the following text keeps its place.
            double missingGlyphWidth = context.fontSize * context.fontStretch;
            if( missingGlyph != null ) missingGlyphWidth *= missingGlyph.wx/1000.0d;

            int cursor=start, end=start+length;

            while( cursor < end )
            {
                if( WHITESPACE.indexOf(ch[cursor]) != -1 )
                {
                    // Space character
                    // Don't advance if no non-whitespace characters followed
                    // (thus effecting 'trim spaces' semantic)
                    if( drawNextBlank ) nextGlyphPosX += spaceWidth + context.letterSpacing;
                    // A blank ends the current Text node and the kerning pair, so each word starts
                    // a fresh Text run.
                    lastMetric = null;
                    this.lastTextContour = null;
                    cursor++;
                    drawNextBlank = context.preserveSpace;
                }
                else
                {
                    // A non-space character
                    drawNextBlank = true;
                    // fn is the index of the first font that can draw the character, or -1 if none
                    // can.
                    int fn = getFontNumber(ch[cursor]);
                    double advance = missingGlyphWidth;
                    if( fn==-1 ) this.lastTextContour = null;
                    if( fn!=-1 )
                    {
                        CharMetrics cm = context.fonts[fn].getMetric().ucm(ch[cursor]);

                        double kernDelta = 0.0;
                        // Kerning is looked up in the previous glyph's table by the current
                        // character and shifts the pen before placement. Example: fontSize 10,
                        // stretch 1 and kv.X of -50 move the pen by 10*(-50)/1000 = -0.5.
                        if(lastMetric != null && lastMetric.kernTable != null)
                        {
                            KernVector kv = (KernVector)lastMetric.kernTable.get( ch[cursor]);
                            if( kv != null ) {
                                kernDelta = kv.X;
                                nextGlyphPosX += context.fontSize * context.fontStretch * kernDelta / 1000.0d;
                            }
                        }
                        advance = context.fontSize * context.fontStretch * cm.wx/1000.0d;
                        lastMetric = cm;

                        // Each rotated glyph gets its own group placed at the pen position. The
                        // angle is negated because textGroup flips the y axis, which reverses the
                        // sense of rotation.
                        if( context.textRotate != 0.0d ) {
                          // Need to rotate characters
                          GraphicGroup g = new GraphicGroup();
                          this.lastTextContour = new Text(context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity
                                                    , new FontSpec(context.fonts[fn].familyName, context.fontWeight, context.fontStyle, context.fontVariant, context.fontSize, context.fontStretch)
                                                    , new String(ch, cursor, 1), 0.0d, 0.0d);
                          g.translate(nextGlyphPosX, nextGlyphPosY+context.baselineShift);
                          g.rotate(-context.textRotate);
                          g.append( this.lastTextContour );
                          textGroup.append( g);
                        } else if( (kernDelta==0.0) && (lastTextContour!=null) && (context.letterSpacing==0.0d)
                                   && (getFontNumber(lastTextContour.value.charAt(lastTextContour.value.length()-1))==fn) ) {
                          // This is a kind of optimization, so that even if any assumptions
                          // in the condition above are wrong, we deal with correctness, not
                          //  optimisation. Since optimisation does not break correctness,
                          // we can also include possibly rare asumptions
                          lastTextContour.value = lastTextContour.value + ch[cursor];
                        } else {
                          // Otherwise the glyph is placed in a separate shape.
                          this.lastTextContour = new Text(context.fill, context.stroke, context.fillRule, context.clipRule, context.fillOpacity, context.strokeOpacity
                                                    , new FontSpec(context.fonts[fn].familyName, context.fontWeight, context.fontStyle, context.fontVariant, context.fontSize, context.fontStretch)
                                                    , new String(ch, cursor, 1), nextGlyphPosX, nextGlyphPosY+context.baselineShift);
                          textGroup.append( this.lastTextContour);
                        }
                    }

                    // textOffsetX marks the right edge of the last glyph without letter spacing,
                    // which closeTextChunk uses for anchoring; the pen adds letterSpacing on top.
                    // Example: pen 0, advance 6 and spacing 1 give textOffsetX 6 and the next
                    // glyph at 7. Blanks never update textOffsetX, so trailing blanks do not widen
                    // an anchored chunk.
                    textOffsetX = nextGlyphPosX + advance;
                    textOffsetY = nextGlyphPosY;
                    nextGlyphPosX = textOffsetX + context.letterSpacing;
                    cursor++;
                }
            }
        }
    }

    /**
     * Find the first font in the current set that contains the specified
     * UNICODE character.
     *
     * @return the number of the font in the context.fonts array or -1
     *   if no font contains the character in question.
     */
    private int getFontNumber(char c)
    {
        // Fonts are tried in list order, so the first font has priority and a later font is used
        // only for characters the earlier ones lack.
        for( int i = 0; i<context.fonts.length; i++ )
        {
            if( context.fonts[i].getMetric().exists(c) )
            {
                return i;
            }
        }
        return -1;
    }

    public  void endElement(String uri,String localName,String qName)
        throws SAXException
    {
        // Decrements instead of popping, matching the increment in startElement; a skipped element
        // never pushed a context, or had it popped already.
        if( skip>0 ) {
            skip--;
            return;
        }

        // With both features off, no text, clip or style state is finalised; only the context
        // stack is unwound, so a stylesheet is never built.
        if(!usingSvgLevelParams.isUseSvg() && !usingSvgLevelParams.isUseBarcodes()){
            styleText = null;
            context = context.prev;
            return;
        }
        // Keeps kerning and Text merging from crossing an element boundary.
        lastMetric = null;
        lastTextContour = null;

        try {
            switch( context.element.id ) {
                case 2: // clipPath
                    clipPathPending = false;
                    break;
                case 22: // style
                {
                    // styleText is cleared in the same step so that characters stops collecting,
                    // and startElement stops skipping children.
                    String css = styleText.toString(); styleText = null;
                    stylesheet = new StyleSheet(css, errHandler);
                    break;
                }
                // Closing the chunk applies text-anchor to the last line. Positions then return to
                // 0, so the next text element starts from its own x and y rather than where this
                // one ended.
                case 18: { // text
                    // Close the last text chunk
                    closeTextChunk();

                    // Cleanup context properties
                    nextGlyphPosX = 0.0d; textOffsetX = 0.0d; textOriginX = 0.0d;
                    nextGlyphPosY = 0.0d; textOffsetY = 0.0d; textOriginY = 0.0d;
                    textOpacityPending = false;
                    break;
                }
                case 20: // tspan
                {
                    // Cleanup context properties
                    textOpacityPending = false;
                    break;
                }
                default:
                    break;
            }
        }
        catch(Exception e)
        {
            if( errHandler!=null ) errHandler.exception("", e);
        }

        context = context.prev;
    }

    public  void startElement(String uri,String localName,String qName,Attributes atts)
        throws SAXException
    {
        // Descendants of a skipped element only deepen the counter and create no context.
        if( skip>0 ) {
            skip++;
            return;
        }

        // Text on either side of an element tag must not be kerned or merged across it.
        lastMetric = null;
        lastTextContour = null;

        // An element that SVGElement.get does not recognise is skipped with all its descendants,
        // and no context is pushed for it.
        SVGElement elem = SVGElement.get(uri, localName);
        if( elem==null ) {
            // This element is not allowed - skip it and all descendants
            skip = 1; return;
        }

        // Any element nested in style is skipped, so the style text stays plain character data.
        if ( styleText!=null ) {
            // Defensive: <style> can't be within descedant elements
            skip = 1;
            return;
        }

        // Create a new context for the new element
        context = SVGParserContext.createContext(context, elem, baseURL, fontCatalog, fontCache, errHandler);
        if( elem.transparent )
            return;

        try {
            // Apply any CSS selectors for the element being opened
            context.setProperties(atts, stylesheet, errHandler);
            // If 'display="none"', this element should be skipped
            if( context.hidden ) {
                context = context.prev;
                skip = 1;
                return;
            }
            // If this is the first element of the document...
            if( tree.root==null ) {
                if( elem.id!=17 )
                    throw new SVGParseException("Top-level element for an SVG image must be 'svg'");
                if( tree.width==0.0 ) tree.width = getLength(atts, "width", 0.0);
                if( tree.height==0.0 ) tree.height = getLength(atts, "height", 0.0);
                tree.root = context.curGroup = new GraphicGroup();
                // The root group flips the y axis so that SVG's downward y runs upward in the
                // tree. With height 100, y=0 maps to 100 and y=100 maps to 0.
                context.curGroup.transform(1.0d,0.0d,0.0d,-1.0d,0.0d,tree.height);
                setViewport(atts, tree.width, tree.height);
                setViewbox(atts);
                setOpacity();
                return;
            }

            // Cases that return early leave the context pushed, which is correct because
            // endElement always pops it. Any exception inside the switch lands in the catch below
            // and skips the element.
            switch( elem.id ) {
                case 1: { // circle
                    if(!usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    // clip-path on a shape inside a clipPath is cleared with a warning before the
                    // shape is built.
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                    // The radius is resolved against viewportXY. A radius of zero or less draws
                    // nothing, though the element's context stays.
                    double r = getLength(atts, "r", context.viewportXY);
                    if( r<=0.0 ) return;
                    double cx = getOptionalLength(atts, "cx", context.viewportX, 0.0);
                    double cy = getOptionalLength(atts, "cy", context.viewportY, 0.0);
                    // Passing the element id lets the Path subclass keep the curves of circles and
                    // ellipses as ellipse segments.
                    Path p = createAfpSvgPath(context.fill, context.stroke, context.fillRule, context.clipRule
                            , context.fillOpacity, context.strokeOpacity, elem.id );
                    p.circle(cx, cy, r);
                    getTransformedGroup(atts).append(p);
                    break;
                }
                // The clip group is created detached from the tree and made current, so the
                // clipPath's children are drawn only into the table entry. Its own transform
                // attribute is applied to that group.
                case 2: { // clipPath
                    if(!usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    // Nested clipPath elements are rejected; the catch then skips the inner one
                    // with its subtree.
                    if(clipPathPending)
                        throw new SVGParseException("SVG element 'clipPath' is not allowed as a descendant of 'clipPath' element");

                    if( (context.clipPath!=null) && (errHandler!=null) ) {
                        // Although a valid SVG 'clipPath' cannot contain any graphic
                        // elements having its 'clip-path' property set, it does no harm
                        // to reset the field
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }

                    String id = getAttrValue(atts, "id");
                    if( id==null )
                        throw new SVGParseException("SVG element 'clipPath' should have 'id' attribute");

                    {
                      context.curGroup = new GraphicGroup();
                      applyTransformAttribute(atts, "transform");
                      clipPathTable.put(id, context.curGroup);
                    }
                    clipPathPending = true;
                    break;
                }
                case 3: // defs
                {
                    if(!usingSvgLevelParams.isUseSvg()){
                        break;
                    }
                    if(clipPathPending)
                        throw new SVGParseException("SVG element 'defs' is not allowed as a descendant of 'clipPath' element");
                    // The contents of defs collect in their own group appended under the current
                    // group.
                    GraphicGroup g = new GraphicGroup();
                    context.curGroup.append( g);
                    context.curGroup = g;
                    setOpacity();
                    break;
                }
                case 4: { // ellipse
                    if(!usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                    // Both radii are required; either one at zero or below draws nothing.
                    double rx = getLength(atts, "rx", context.viewportX);
                    double ry = getLength(atts, "ry", context.viewportY);
                    if( rx<=0.0 || ry<=0.0 ) return;
                    double cx = getOptionalLength(atts, "cx", context.viewportX, 0.0);
                    double cy = getOptionalLength(atts, "cy", context.viewportY, 0.0);
                    Path p = createAfpSvgPath(context.fill, context.stroke, context.fillRule, context.clipRule
                            , context.fillOpacity, context.strokeOpacity, elem.id );
                    p.ellipse(cx, cy, rx, ry);
                    getTransformedGroup(atts).append(p);
                    break;
                }
                case 5: { // g
                    // Unlike the other graphic elements, g always gets its own group, and clipping
                    // and opacity are attached to it; inside a clipPath its clip-path is cleared
                    // first.
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                    {
                        GraphicGroup g = new GraphicGroup();
                        context.curGroup.append( g);
                        context.curGroup = g;
                    }
                    applyTransformAttribute(atts, "transform");
                    applyClipping();
                    setOpacity();
                    break;
                }
                // Load failures are rethrown as SVGParseException, so the catch skips the image
                // element with an error message.
                case 6: { // image
                    if(!usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    if(clipPathPending)
                        throw new SVGParseException("SVG element 'image' is not allowed as a descendant of 'clipPath' element");
                    String href = getAttrValue(atts, "xlink:href");
                    if( href==null )
                        throw new SVGParseException("svg:image has no xlink:href attribute");
                    ExternalImage image = null;
                    try {
                        image = new ExternalImage( imageFactory.makeImage(new URLSpec(context.baseURL, href)));
                    }
                    catch(IOException e)                { throw new SVGParseException(e.toString()); }
                    catch(ImageFormatException ife)     { throw new SVGParseException(ife.toString()); }
                    catch(UnregisteredMIMETypeException umte) { throw new SVGParseException(umte.toString()); }

                    // Width and height default to the image's natural size, and a non-positive
                    // result draws nothing. For example, a 100x50 image with no attributes gets a
                    // 100x50 viewport and a scale of 1.
                    double width = getOptionalLength(atts, "width", context.viewportX, image.image.width);
                    double height = getOptionalLength(atts, "height", context.viewportY, image.image.height);
                    if( width<=0.0 || height<=0.0 ) return;
                    double x = getOptionalLength(atts, "x", context.viewportX, 0.0);
                    double y = getOptionalLength(atts, "y", context.viewportY, 0.0);
                    // Order of steps: move to (x, y), clip to the viewport, apply the element
                    // transform, clipping and opacity, then fit the natural size into the
                    // viewport. The last transform flips the image within its own height, which
                    // cancels the y flip of the root group.
                    pushGroup();
                    context.curGroup.translate(x, y);
                    setViewport(atts, width, height);
                    String s = getAttrValue(atts, "transform");
                    if( s!=null )
                            applyTransformAttribute(atts, "transform");
                    applyClipping();
                    setOpacity();
                    scaleToViewport(atts, 0.0, 0.0, image.image.width, image.image.height);
                    context.curGroup.transform(1.0,0.0, 0.0,-1.0, 0.0,image.image.height);
                    context.curGroup.append(image);
                    break;
                }
                case 7: // line
                {
                    if(!usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                    // A line gets no fill paint because it has no interior; a missing endpoint
                    // coordinate defaults to 0.
                    Path p = createAfpSvgPath(null, context.stroke, context.fillRule, context.clipRule
                            , context.fillOpacity, context.strokeOpacity, elem.id );
                    p.moveto(   getOptionalLength(atts, "x1", context.viewportX, 0.0d), getOptionalLength(atts, "y1", context.viewportY, 0.0d));
                    p.lineto(   getOptionalLength(atts, "x2", context.viewportX, 0.0d), getOptionalLength(atts, "y2", context.viewportY, 0.0d));

                    getTransformedGroup(atts).append(p);
                    appendMarkers( p);
                    break;
                }
                // Only records a marker definition; nothing is drawn here. The marker group is
                // detached from the tree, and later paths place its body through drawMarker.
                case 9: // marker
                {
                    if(!usingSvgLevelParams.isUseSvg()){
                        break;
                    }
                    if(clipPathPending)
                        throw new SVGParseException("SVG element 'marker' is not allowed as a descendant of 'clipPath' element");

                    String          sId             = getAttrValue(atts, "id");
                    // Both sizes fall back to fixed defaults, and the base of 0.0 is what
                    // percentages would resolve against.
                    final double    width           = getOptionalLength(atts, "markerWidth",  0.0, 1.7999999999999998),
                                    height          = getOptionalLength(atts, "markerHeight", 0.0, 1.7999999999999998);
                    GraphicGroup    markerGroup     = new GraphicGroup();

                    context.curGroup = markerGroup;
                    setViewport (atts, width, height);
                    setViewbox  (atts);
                    setOpacity();

                    // When viewBox is given, context.curGroup is now the group pushed by
                    // scaleToViewport; without one it is markerGroup itself. The matrix layout
                    // maps (x, y) to (m0*x+m2*y+m4, m1*x+m3*y+m5). Example: viewBox scale 2 with
                    // refX 5 gives origx 10.
                    double  refx = getOptionalLength(atts, "refX", context.viewportX, 0.0),
                            refy = getOptionalLength(atts, "refY", context.viewportY, 0.0),
                            origx = context.curGroup.matrix[0]*refx + context.curGroup.matrix[2]*refy + context.curGroup.matrix[4],
                            origy = context.curGroup.matrix[1]*refx + context.curGroup.matrix[3]*refy + context.curGroup.matrix[5];

                    // The wrapper translates by minus the mapped reference point, so refX and refY
                    // land exactly on the path vertex where the marker is placed.
                    if( origx!=0 || origy!=0 ) {
                        // refX,Y effectively translated by (-origx, -origy)
                        GraphicGroup wrapperGroup = new GraphicGroup();
                        wrapperGroup.translate(-origx, -origy);
                        wrapperGroup.append(markerGroup);
                        markerGroup = wrapperGroup;
                    }

                    String units = getAttrValue(atts, "markerUnits");
                    String orient = getAttrValue(atts, "orient");
                    // markerUnits defaults to strokeWidth and orient to 0 when absent.
                    SVGMarker marker = new SVGMarker(sId, markerGroup, width, height, units==null ? "strokeWidth" : units, orient==null ? "0" : orient);
                    markerTable.put(sId,marker);
                    break;
                }
                case 11: // polygon
                case 12: { // polyline
                    if(!usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                    Path p = createAfpSvgPath(context.fill, context.stroke, context.fillRule, context.clipRule
                            , context.fillOpacity, context.strokeOpacity, elem.id );
                    String s = getAttrValue(atts, "points");
                    if( s==null )
                      throw new SVGParseException("'"+elem.name+"' element misses required 'points' attribute");
                    // Tokens are taken in x,y pairs. For example "0,0 10,0 10,10" gives one moveto
                    // and two linetos, and an odd count throws, which skips the element. A polygon
                    // is closed afterwards; a polyline stays open.
                    StringTokenizer st = new StringTokenizer(s, ", \t\r\n");
                    boolean firstPoint = true;
                    while( st.hasMoreTokens() ) {
                        double x = context.extractLength(st.nextToken(), context.viewportX);
                        if( !st.hasMoreTokens() ) throw new SVGParseException("Odd number of tokens in 'points' attribute");
                        double y = context.extractLength(st.nextToken(), context.viewportY);
                        if( firstPoint ) { p.moveto(x,y); firstPoint = false; }
                        else             p.lineto(x,y);
                    }
                    if( elem.id==11 ) p.closepath();
                    getTransformedGroup(atts).append(p);
                    appendMarkers(p);
                    break;
                }
                case 10: // path
                {
                    // Paths and rects are dropped while a barcode is present in the current svg
                    // element.
                    if(isBarcodePresent || !usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                    Path p = createAfpSvgPath(context.fill, context.stroke, context.fillRule, context.clipRule
                            , context.fillOpacity, context.strokeOpacity, elem.id );
                    SVGAttrValue.PathData data = new SVGAttrValue.PathData( getAttrValue( atts, "d" ));
                    // Offsets of the reflected control points for smooth cubic and quadratic curves
                    double cubic_cpx = 0.0, cubic_cpy = 0.0, quad_cpx = 0.0, quad_cpy = 0.0;
                    for(Enumeration e = data.chunks.elements(); e.hasMoreElements();) {
                        SVGAttrValue.PathData.Chunk ch = (SVGAttrValue.PathData.Chunk) e.nextElement();
                        switch( ch.command ) {
                            case 'A':
                                // Parameters 3 and 4 are the arc flags, read as booleans;
                                // uppercase commands use absolute coordinates.
                                p.arcto(ch.params[0],ch.params[1],ch.params[2],ch.params[3]!=0.0,ch.params[4]!=0.0,ch.params[5],ch.params[6]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'C':
                                p.curveto(        ch.params[0],ch.params[1],ch.params[2],ch.params[3],ch.params[4],ch.params[5]);
                                // Example: C 0,0 10,10 20,0 stores the offset (10,-10), so a
                                // following S starts with the control point (20+10, 0-10) =
                                // (30,-10).
                                cubic_cpx = ch.params[4] - ch.params[2]; cubic_cpy = ch.params[5] - ch.params[3]; quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'H':
                                p.lineto( ch.params[0], p.curY);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'L':
                                p.lineto(ch.params[0],ch.params[1]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'M':
                                p.moveto(ch.params[0],ch.params[1]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'Q':
                                p.quadcurveto(    ch.params[0],ch.params[1],ch.params[2],ch.params[3]);
                                quad_cpx = ch.params[2] - ch.params[0]; quad_cpy = ch.params[3] - ch.params[1]; cubic_cpx = cubic_cpy = 0.0;
                            break;
                            case 'S':
                                p.curveto(p.curX+cubic_cpx, p.curY+cubic_cpy,                                            ch.params[0],ch.params[1],ch.params[2],ch.params[3]);
                                cubic_cpx = ch.params[2] - ch.params[0]; cubic_cpy = ch.params[3] - ch.params[1]; quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'T':
                                // The reflected quadratic control point is kept in qx and qy; the
                                // stored offset is measured from it to the new end point, so
                                // chains of T commands keep reflecting.
                                double qx = p.curX+quad_cpx, qy = p.curY+quad_cpy;
                                p.quadcurveto(    qx,qy,                                                                                   ch.params[0],ch.params[1]);
                                quad_cpx = (ch.params[0]-qx); quad_cpy = (ch.params[1]-qy); cubic_cpx = cubic_cpy = 0.0;
                            break;
                            case 'V':
                                p.lineto( p.curX, ch.params[0]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'Z':
                            case 'z':
                                p.closepath();
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'a':
                                // Lowercase commands add p.curX and p.curY, read before the call,
                                // so each coordinate is relative to the point where the segment
                                // starts.
                                p.arcto(         ch.params[0],ch.params[1],ch.params[2],ch.params[3]!=0.0,ch.params[4]!=0.0, p.curX+ch.params[5], p.curY+ch.params[6]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'c':
                                p.curveto(        p.curX+ch.params[0],p.curY+ch.params[1],p.curX+ch.params[2],p.curY+ch.params[3],p.curX+ch.params[4],p.curY+ch.params[5]);
                                cubic_cpx = ch.params[4] - ch.params[2]; cubic_cpy = ch.params[5] - ch.params[3]; quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'h':
                                p.lineto(         p.curX+ch.params[0], p.curY);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'l':
                                p.lineto(         p.curX+ch.params[0], p.curY+ch.params[1]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'm':
                                p.moveto(         p.curX+ch.params[0], p.curY+ch.params[1]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            case 'q':
                                p.quadcurveto(p.curX+ch.params[0],p.curY+ch.params[1],                                                            p.curX+ch.params[2],p.curY+ch.params[3]);
                                quad_cpx = ch.params[2] - ch.params[0]; quad_cpy = ch.params[3] - ch.params[1]; cubic_cpx = cubic_cpy = 0.0;
                            break;
                            case 's':
                                p.curveto(p.curX+cubic_cpx, p.curY+cubic_cpy,p.curX+ch.params[0],p.curY+ch.params[1],p.curX+ch.params[2],p.curY+ch.params[3]);
                                cubic_cpx = ch.params[2] - ch.params[0]; cubic_cpy = ch.params[3] - ch.params[1]; quad_cpx = quad_cpy = 0.0;
                            break;
                            case 't':
                                p.quadcurveto(    p.curX+quad_cpx,p.curY+quad_cpy,p.curX+ch.params[0],p.curY+ch.params[1]);
                                quad_cpx = (ch.params[0]-quad_cpx); quad_cpy = (ch.params[1]-quad_cpy); cubic_cpx = cubic_cpy = 0.0;
                            break;
                            case 'v':
                                p.lineto( p.curX, p.curY+ch.params[0]);
                                cubic_cpx = cubic_cpy = quad_cpx = quad_cpy = 0.0;
                            break;
                            default:
                                throw new SVGParseException("Internal error: invalid command in parsed path data");
                        }
                    }
                    getTransformedGroup(atts).append(p);
                    appendMarkers(p);
                    break;
                }
                case 15: { // rect
                    if(isBarcodePresent || !usingSvgLevelParams.isUseSvg()){
                        return;
                    }
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                        // Width and height are required, and a zero or negative size draws
                        // nothing.
                        double width  = getLength(atts, "width", context.viewportX);
                        double height = getLength(atts, "height", context.viewportY);
                        if( width<=0.0 || height<=0.0 ) return;
                        double x = getOptionalLength(atts, "x", context.viewportX, 0.0d);
                        double y = getOptionalLength(atts, "y", context.viewportY, 0.0d);
                        String srx = getAttrValue(atts, "rx"),
                               sry = getAttrValue(atts, "ry");
                        // Both rx and ry undefined (null) - treat as 0;
                        // one of rx and ry is from the attribute, the other
                        // is the same; both rx and ry defined - take the
                        // corresponding value
                        double rx = 0.0, ry = 0.0;
                        // When only one corner radius is given, the other copies it; when neither
                        // is given, both stay 0 and a plain rectangle is drawn.
                        if( srx!=null || sry!=null ) {
                            if( srx!=null ) rx = context.extractLength(srx, context.viewportX);
                            if( sry!=null ) ry = context.extractLength(sry, context.viewportY);
                            if( srx==null ) rx = ry;
                            if( sry==null ) ry = rx;
                        }
                        Path p = createAfpSvgPath(context.fill, context.stroke, context.fillRule, context.clipRule
                                , context.fillOpacity, context.strokeOpacity, elem.id );
                 
                        // Without positive rx and ry use a simple rect rather
                        // than rounded rect (which cannot handle zero rx/ry)
                        if( rx<=0.0 || ry<=0.0 ) {
                            p.rectangle(x,y,width,height);
                        } else {
                            // Radii are capped at half the side. Example: width 100 with rx 60
                            // becomes rx 50.
                            if( rx*2   > width  ) rx = width /2.0;
                            if( ry*2   > height ) ry = height/2.0;
                         
                            // Builds the rounded outline along the edges, with a quarter arc at
                            // each corner, and closes it.
                            p.moveto(              x+rx ,y);
                            p.lineto(          x+width-rx,y);
                            p.quarterarcto(    x+width,   y+ry,   true);
                            p.lineto(          x+width,   y+height-ry);
                            p.quarterarcto(    x+width-rx,y+height,  false);
                            p.lineto(          x+rx,      y+height);
                            p.quarterarcto(    x,         y+height-ry,true);
                            p.lineto(          x,         y+ry);
                            p.quarterarcto(    x+rx,      y,             false);
                            p.closepath();
                        }
                    getTransformedGroup(atts).append(p);
                    break;
                }
                case 22: { // style
                    if(clipPathPending)
                        throw new SVGParseException("SVG element 'style' is not allowed as a descendant of 'clipPath' element");
                    // Because stylesheet is set only when the first style ends, the check rejects
                    // every later style element; the catch skips it and its text.
                    if( stylesheet!=null )
                        throw new SVGParseException("Multiple 'style' elements in the SVG file: only the first is retained");
                    styleText = new StringBuffer(); break;
                }
                case 17: { // svg
                    // Each svg element starts with no barcode, so the suppression of paths, rects
                    // and text set by a barcode lasts only until the next svg element starts.
                    isBarcodePresent = false;
                    if(clipPathPending)
                        throw new SVGParseException("SVG element 'svg' is not allowed as a descendant of 'clipPath' element");
                    // Width and height default to the full parent viewport. The content is placed
                    // at (x, y), clipped, and fitted to any viewBox, then clipping and opacity are
                    // applied to the same group.
                    double  x = getOptionalLength(atts, "x",      context.viewportX, 0.0d),
                            y = getOptionalLength(atts, "y",      context.viewportY, 0.0d),
                            width  = getOptionalLength(atts, "width",  context.viewportX, context.viewportX),
                            height = getOptionalLength(atts, "height", context.viewportY, context.viewportY);
                    pushGroup();
                    context.curGroup.translate(x, y);
                    setViewport(atts, width, height);
                    setViewbox(atts);
                    applyClipping();
                    setOpacity();
                    break;
                }
                case 18: { // text
                    // Text is skipped while a barcode is present
                    if(isBarcodePresent){
                        break;
                    }
                    
                    if(clipPathPending && (context.clipPath!=null) && (errHandler!=null)) {
                        context.clipPath = null;
                        errHandler.warning("'clip-path' property is not supported on SVG 'clipPath' element and its descendants.");
                    }
                    if( context.opacity != 1.0d )
                        textOpacityPending = true;

                    // The element's transform, clip and opacity go on the group returned here, and
                    // openTextChunk appends the chunk group under it.
                    getTransformedGroup(atts);
                    openTextChunk(atts);
                    break;
                }
                case 20: { // tspan
                  if(!usingSvgLevelParams.isUseSvg()){
                      return;
                  }
                  if( context.opacity != 1.0d && errHandler!=null )
                    errHandler.warning("Opacity is not supported on SVG 'tspan' element.");

                    // An x attribute starts a new chunk, and closing the previous chunk first
                    // applies its text-anchor. Without x the span continues on the same chunk,
                    // with only y, dx, dy and rotate adjusting the pen.
                    String sX = getAttrValue(atts, "x");
                    if( sX != null ) {
                        // Close current text chunk on this line
                        closeTextChunk();
                        // Open a new text chunk on the next line
                        openTextChunk( atts);
                    } else {
                        // Continue text on the same line
                        startTextSpan( atts);
                    }
                    break;
                }
                case 27: // barcode
                    if(!usingSvgLevelParams.isUseBarcodes()){
                        return;
                    }
                    isBarcodePresent = true;
                    // The value, type, current viewport size and the raw attributes go to the
                    // Barcode, which is appended to the current group as is.
                    Barcode barcode = new Barcode(
                            getAttrValue(atts, "value")
                            , getAttrValue(atts, "type")
                            , context.viewportX
                            , context.viewportY
                            , atts
                    );
                    context.curGroup.append( barcode );
                    break;
                default:
                    break;
            }
        
        } catch(Exception e) {
            // Any failure reports the element, pops its context and skips its subtree; the
            // matching endElement then only decrements skip.
            if( errHandler!=null )
                errHandler.error( "SVG element '"+elem.name+"' ignored: "+e.toString());
            context = context.prev;
            skip = 1;
        }
    }

    private SVGMarker retrieveMarker(String sId)
    {
        // A missing id, or one not yet defined, gives null, which drawMarker treats as nothing to
        // draw.
        if( sId==null )
            return null;
        else
            return (SVGMarker)markerTable.get(sId);
    }

    /**
     * Draw any marker that might be attached to the specified path.
     */
    private void appendMarkers(final Path path)
        throws SVGParseException
    {
        // Shapes inside a clipPath only define the clip region, so markers are never attached to
        // them.
        if(clipPathPending)
          return; // Don't draw markers in a clipPath

        final SVGMarker markerStart = retrieveMarker(context.markerStart);
        final SVGMarker markerMid   = retrieveMarker(context.markerMid);
        final SVGMarker markerEnd   = retrieveMarker(context.markerEnd);
        
        for( Enumeration esubs = path.subs.elements(); esubs.hasMoreElements(); ) {

          Subpath sub = (Subpath) esubs.nextElement();
          // A subpath with no segments, such as a lone moveto, gets no markers.
          if( sub.segs.isEmpty() ) continue;
          Enumeration esegs = sub.segs.elements();
          Subpath.Segment
                 firstSeg = (Subpath.Segment) esegs.nextElement(),
                 lastSeg  = (Subpath.Segment) sub.segs.last();
          // The vector of the implied closing line, from the last end point back to the start.
          // Example: last end (10,10) and start (0,0) give (-10,-10).
          double closureSlopeX = sub.startX - lastSeg.xend,
                 closureSlopeY = sub.startY - lastSeg.yend;

          // Draw the start marker

          if( !sub.closed )
            drawMarker( markerStart, sub.startX, sub.startY, 0,0,
              firstSeg.startSlopeX(), firstSeg.startSlopeY());
          else if( sub.startX==lastSeg.xend && sub.startY==lastSeg.yend )
            drawMarker( markerStart, sub.startX, sub.startY,
              lastSeg.endSlopeX(),   lastSeg.endSlopeY(),
              firstSeg.startSlopeX(),firstSeg.startSlopeY());
          else
            drawMarker( markerStart, sub.startX, sub.startY,
              closureSlopeX,closureSlopeY,
              firstSeg .startSlopeX(),firstSeg.startSlopeY());

          // Draw internal markers

          Subpath.Segment prevSeg = firstSeg;
          while( esegs.hasMoreElements() ) {
            Subpath.Segment nextSeg = (Subpath.Segment) esegs.nextElement();
            // Mid markers are skipped for segments with a zero start direction. Otherwise they are
            // placed only where the segment's beginsArc flag is set, oriented between the previous
            // segment's end direction and this one's start direction.
            if( nextSeg.startSlopeX()==0.0 && nextSeg.startSlopeY()==0.0 )
              continue;
            if( nextSeg.beginsArc )
              drawMarker( markerMid,      nextSeg.xbeg,nextSeg.ybeg,
                prevSeg.endSlopeX(),    prevSeg.endSlopeY(),
                nextSeg.startSlopeX(),  nextSeg.startSlopeY());
            prevSeg = nextSeg;
          }

          // Draw the end markers

          if( !sub.closed )
            drawMarker( markerEnd, lastSeg.xend,lastSeg.yend,
              lastSeg .endSlopeX(),   lastSeg.endSlopeY(),
              0,0);

          else {
            // A closed subpath that ends exactly at its start gets its end marker there, bisecting
            // the last and first directions. Otherwise its last vertex gets a mid marker and the
            // start point gets the end marker along the closing line.
            if( sub.startX==lastSeg.xend && sub.startY==lastSeg.yend)
              drawMarker( markerEnd, lastSeg.xend, lastSeg.yend,
                lastSeg.endSlopeX(),   lastSeg.endSlopeY(),
                firstSeg.startSlopeX(),firstSeg.startSlopeY());

            else {
              drawMarker( markerMid, lastSeg.xend, lastSeg.yend,
                lastSeg .endSlopeX(),   lastSeg.endSlopeY(),
                closureSlopeX,       closureSlopeY);
              drawMarker( markerEnd, sub.startX, sub.startY,
                closureSlopeX,           closureSlopeY,
                firstSeg.startSlopeX(), firstSeg.startSlopeY());

            }
          }
        }
    }

    /**
     * Draw the specified marker at the specified position. Calculate the
     * angle at which the marker will be rotated, given the angles for two
     * path segments - incoming and outcoming.
     */
    protected void drawMarker( SVGMarker marker
          , double x,double y
          , double slopeInX, double slopeInY
          , double slopeOutX, double slopeOutY )
    {
        // Nothing is drawn for an absent or zero-sized marker, or for a stroke-width marker on an
        // element without a visible stroke, because the scale below would be zero or undefined.
        if( marker==null )
            return;
        if( marker.width==0.0||marker.height==0.0 )
            return;
        if( marker.useStrokeWidth && ( context.stroke==null || context.stroke.thickness==0.0 ) )
            return;

        // pushGroup makes the marker group current, so the parent is saved here and restored at
        // the end; otherwise the path's later siblings would be drawn inside the marker group.
        GraphicGroup parentGroup = context.curGroup;

        GraphicGroup g = pushGroup();
        g.translate(x, y);
        if( marker.autoRotate ) {

            {
                    // Auto orientation points along the bisector of the unit in and out
                    // directions. Example: in (1,0) and out (0,1) sum to (1,1), which normalises
                    // to a 45 degree rotation.
                    double  lenIn = Math.sqrt( slopeInX*slopeInX+ slopeInY* slopeInY)
                           ,lenOut= Math.sqrt(slopeOutX*slopeOutX+slopeOutY*slopeOutY)
                           ,sumX,sumY,lenSum;
                    if( lenIn==0.0 )    {sumX = slopeOutX;sumY = slopeOutY;lenSum = lenOut;}
                    else if( lenOut==0.0 ){sumX = slopeInX ;sumY = slopeInY ;lenSum = lenIn ;}
                    else {
                            sumX = slopeInX/lenIn + slopeOutX/lenOut;
                            sumY = slopeInY/lenIn + slopeOutY/lenOut;
                            lenSum = Math.sqrt(sumX*sumX+sumY*sumY);
                            // Exactly opposite directions cancel out. The perpendicular of the
                            // incoming direction is used instead: in (1,0) gives (0,-1).
                            if( lenSum == 0.0 ) {sumX = slopeInY; sumY = -slopeInX; lenSum = lenIn;}
                    }
                    if( lenSum!=0.0 ) {
                            sumX /= lenSum; sumY /= lenSum;
                            // With unit (c, s), this matrix is a pure rotation by the bisector
                            // angle.
                            g.transform(sumX,sumY, -sumY,sumX,0,0);
                    }
            }

        } else {
            g.rotate( marker.orientation );
        }
        if( marker.useStrokeWidth ) {
            // Scale the marker by the ratio of the actual stroke width
            // to the reference width of 0.6.
            double factor = context.stroke.thickness/0.6;
            g.scale(factor,factor);
        }

        // The same body group is appended at every placement, so all uses of a marker share one
        // subtree.
        g.append(marker.body);
        context.curGroup = parentGroup;

    }

    /**
     * Process a new text chunk, as started with a text element or with
     * x attribute for a tspan.
     */
    public void openTextChunk(Attributes atts)
        throws SVGParseException
    {
        // Only the first token of a list-valued x is used. It sets the pen absolutely, while
        // startTextSpan applies y, dx, dy and rotate on top.
        String sX = getFirstTokenFromAttr(atts, "x");
        if(sX!=null) {
            nextGlyphPosX = context.extractLength( sX, context.viewportX);
        }
        startTextSpan( atts);

        // Create the group for the text chunk.
        context.curGroup.append(textGroup = new GraphicGroup());
        // Flip the coordinate system for the text chunk, to get right orientation
        // glyphs
        textGroup.scale( 1.0,-1.0);
        // Initialise context variables
        textOriginX = textOffsetX = nextGlyphPosX;
        // The chunk's origin and the anchor in force at its start are recorded now, because
        // closeTextChunk compares the origin with textOffsetX to shift the finished line.
        textOriginY = textOffsetY = nextGlyphPosY;
        currentTextAnchor = context.textAnchor;
        drawNextBlank = context.preserveSpace;
    }

    /**
      * Adjust the text of the closed chunk if necessary for 'text-anchor'
      * values OTHER THAN 'start' (default)
      */
    public void closeTextChunk()
    {
        // Start anchoring needs no shift. Example: a chunk from x=10 to x=70 anchored middle is
        // moved by (10-70)/2 = -30, and the pen continues at 40; anchored end it is moved by -60,
        // and the pen returns to 10.
        switch( currentTextAnchor ) {
        case 1: // middle
            textGroup.translate((textOriginX - textOffsetX)/2.0d, (textOriginY - textOffsetY)/2.0d);
            nextGlyphPosX = textOffsetX += (textOriginX - textOffsetX)/2.0d;
            nextGlyphPosY = textOffsetY += (textOriginY - textOffsetY)/2.0d;
            break;
        case 2: // end
            textGroup.translate(textOriginX - textOffsetX, textOriginY - textOffsetY);
            nextGlyphPosX = textOffsetX = textOriginX;
            nextGlyphPosY = textOffsetY = textOriginY;
            break;
        default:
            break;
        }
        // Clearing textGroup makes characters drop any text until the next chunk opens.
        textGroup = null;
    }

    /**
     * Remember the 'y', 'dx' and other properties at the beginning
     * of a text span.
     */
    public void startTextSpan(Attributes atts)
        throws SVGParseException
    {
        // Only the first token of each list attribute is read. y is absolute, while dx and dy add
        // to the pen; dy="5" lowers the pen by subtracting 5 in the flipped chunk coordinates.
        String sY = getFirstTokenFromAttr(atts, "y");
        if(sY!=null)  // Minus because of flipping the coord system
        {
            nextGlyphPosY = -context.extractLength( sY, context.viewportY);
        }

        String sDX = getFirstTokenFromAttr(atts, "dx");
        if(sDX!=null)
        {
            nextGlyphPosX += context.extractLength( sDX, context.viewportX);
        }

        String sDY = getFirstTokenFromAttr(atts, "dy");
        if(sDY!=null)  // Minus because of flipping the coord system
        {
            nextGlyphPosY -= context.extractLength( sDY, context.viewportY);
        }

        String sR = getFirstTokenFromAttr(atts, "rotate");
        if( sR!=null )
        {
            // The angle stays in context.textRotate, which characters checks for every glyph.
            context.textRotate = (new SVGAttrValue.Angle( sR)).angle;
        }
    }

    /**
     * Get the first token from the specified attribute of an element.
     */
    String getFirstTokenFromAttr(Attributes atts, String name)
        throws SVGParseException
    {
        String s = getAttrValue(atts, name);
        if( s==null )
          return null;
        // Splits on whitespace and commas, so "10, 20 30" yields "10"; a value with only
        // separators yields null.
        StringTokenizer st = new StringTokenizer(s, " \n\r\t,");
        return st.hasMoreTokens() ? st.nextToken() : null;
    }

    private Path createAfpSvgPath(PaintSpec fill, StrokeSpec stroke, int fillRule, int clipRule, double fillOpacity, double strokeOpacity, final int elementType){

        // The anonymous subclass overrides only curveto; every other drawing call behaves as in
        // Path.
        Path svgPath = new Path(fill, stroke, fillRule, clipRule, fillOpacity, strokeOpacity){
            public void curveto( double x1,double y1, double x2,double y2, double x3,double y3)
            {
                // If svg circle or ellipse arc, do not work for sub-paths
                if (elementType==1 || elementType==4){
                    if(currentSubpath==null)
                        subs.append(currentSubpath = new Subpath(curX, curY));

                    Subpath.Ellipse ellipseElement = new Subpath.Ellipse(curX, curY, x1, y1, x2, y2, x3, y3);
                    currentSubpath.append(ellipseElement);
                    curX = x3;
                    curY = y3;
                } else {
                    // if svg curve arc, recount control point
                    double[] convCoords = convertControlPointsCoordinates( new double[]{x1,y1,x2,y2,x3,y3} );
                    super.curveto(convCoords[0], convCoords[1], convCoords[2], convCoords[3], convCoords[4], convCoords[5]);
                }
            }

            private double[] convertControlPointsCoordinates(double[] coordinates){
                // Each control point moves 25% toward its end of the curve. Example: from (0,0) to
                // (30,10), control (10,0) becomes (7.5,0) and control (20,10) becomes (22.5,10).
                // The array passed in is changed in place.
                double SHARPNESS = 0.25;
                coordinates[0] += (curX - coordinates[0]) * SHARPNESS;
                coordinates[1] += (curY - coordinates[1]) * SHARPNESS;
                coordinates[2] += (coordinates[4] - coordinates[2]) * SHARPNESS;
                coordinates[3] += (coordinates[5] - coordinates[3]) * SHARPNESS;

                return coordinates;
            }
        };

        return svgPath;
    }

    public static void main(String[] args)
        throws Exception
    {
        // Build the output file name
        String outfile = null;
        // One argument writes the dump next to the input with ".ps" appended; two arguments name
        // the output file; any other count prints usage and exits.
        if( args.length==1 ) {
            outfile = args[0]+".ps";
            System.out.println("Dumping graphic tree to "+outfile);
        } else if( args.length==2 ) {
            outfile = args[1];
        } else {
            System.out.println("Usage: com.ixrivia.svg.AfpSvgParserHandler <input file name> [<output file name>]");
            System.exit(0);
        }

        // Instantiate all handlers
        XMLReader parser = XMLReaderFactory.createXMLReader();

        ErrorHandler eh = new DefaultErrorHandler();
        URLCache uch = new URLCache();
        FontCatalog fc = new FontCatalog(uch, eh);
        ImageFactory imf = new ImageFactory(fc, uch, eh);

        // Zero width and height make the root svg element's attributes set the tree size.
        AfpSvgParserHandler svghandler = new AfpSvgParserHandler( imf, fc, eh, new SvgLevelParams((byte) 0, (byte) 0), 0.0, 0.0 );

        // Link SVGHandler instance to the parser
        parser.setContentHandler( svghandler);

        // Run parsing
        InputSource  src = new com.ixrivia.sax.InputSource( new URLSpec( args[0]));
        // The handler fills tree during this call, and the tree is complete once parsing returns.
        parser.parse( src);

        // Dump the resulted graphics tree
        svghandler.tree.dump(new PrintStream( new FileOutputStream(outfile)), "");
    }
}
