package com.ixrivia.pslib;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.U28;
import com.ixrivia.graphics.EPSImage;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.VectorImage;
import com.ixrivia.graphics.vector.Contour;
import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.GraphicObject;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.PaintSpec;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.StrokeSpec;
import com.ixrivia.graphics.vector.Subpath;
import com.ixrivia.graphics.vector.Text;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.URLSpec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Writes a DSC-conforming PostScript document. Its drawing calls follow PDFDocument's, with
 * coordinates in points and the origin at the lower left corner of the page.
 * <P>
 * Pages are collected (in memory, or in a temporary file when a temporary directory is given)
 * until <code>endDocument()</code>, because the fonts, images and spot colors they use go into
 * the document setup, before the first page. Links, bookmarks, named destinations and document
 * information are written as pdfmarks; the prolog makes pdfmark harmless where it is not defined.
 */
public class PSDocument {

    /** LanguageLevel of the output: 2 or 3. Embedded CFF fonts and masked images need 3. */
    int LANGUAGE_LEVEL = 3;

    /** If set, pdfmark strings are written in UTF-16 (see Strings.quote_string). */
    boolean UNICODE_ANNOTATIONS = false;

    final ErrorHandler errorHandler;

    final ImageFactory imageFactory;

    final FontCatalog fontCatalog;

    /** The document stream. */
    final PSOutputStream out;

    private final File tmpdir;

    Pages pages = null;
    final Fonts fonts = new Fonts();
    final Images images = new Images();
    final SpotColors spotColors = new SpotColors();
    final Info info = new Info();
    final Names names = new Names();
    final Bookmarks bookmarks = new Bookmarks();
    final PSU28 u28;

    /** The page being written and its content stream; both null between pages. */
    private Pages.Page currentPage = null;
    private PSOutputStream content = null;
    private float pageWidth, pageHeight;

    /** Document-level page device entries (PostScript values by key) and page boundaries. */
    private final Hashtable pagedevice = new Hashtable();
    private final Hashtable pageboundaries = new Hashtable();

    private boolean dropUnusedDestinations = false;
    private boolean started = false;

    private float text_x;
    private float text_y;
    private float hscale = 1.0f;
    private float wspace = 0.0f;
    private float cspace = 0.0f;
    private boolean newpos = true;
    private float fontSize = 0f;
    private float fontSlant = 0f;
    private int textRenderMode = PSText.TRM_FILL;

    /**
     * Procedures the document uses: a pdfmark that discards its operands where none is defined,
     * page device setting that survives unsupported entries, font re-encoding, a string source
     * for image data, a rectangle path, and EPS inclusion.
     */
    private static final String[] PROLOG = {
        "%%BeginProlog",
        "%%BeginResource: procset XEPPS_Prolog",
        "/pdfmark where { pop } { userdict /pdfmark /cleartomark load put } ifelse",
        "% dict SafeSetPageDevice: sets the whole dictionary, or else each entry that is accepted",
        "/SafeSetPageDevice {",
        "  mark 1 index { setpagedevice } stopped",
        "  { cleartomark { 1 dict dup 4 2 roll put mark exch { setpagedevice } stopped cleartomark } forall }",
        "  { cleartomark pop } ifelse",
        "} bind def",
        "% newname basename encoding REENCODEFONT",
        "/REENCODEFONT {",
        "  exch findfont dup length dict begin",
        "  { 1 index /FID ne { def } { pop pop } ifelse } forall",
        "  /Encoding exch def currentdict end definefont pop",
        "} bind def",
        "% array XEPPS_ArrayReader proc: the procedure returns the strings in turn, then ()",
        "/XEPPS_ArrayReader {",
        "  2 dict begin /a exch def /i 0 def currentdict end",
        "  [ exch /begin cvx { i a length lt { a i get /i i 1 add def } { () } ifelse } /exec cvx /end cvx ] cvx",
        "} bind def",
        "% x y width height XEPPS_Rect",
        "/XEPPS_Rect { 4 2 roll moveto 1 index 0 rlineto 0 exch rlineto neg 0 rlineto closepath } bind def",
        "/BeginEPSF {",
        "  /XEPPS_EPSState save def",
        "  /XEPPS_DictCount countdictstack def",
        "  /XEPPS_OpCount count 1 sub def",
        "  userdict begin /showpage { } def",
        "  0 setgray 0 setlinecap 1 setlinewidth 0 setlinejoin 10 setmiterlimit [ ] 0 setdash newpath",
        "  /languagelevel where { pop languagelevel 1 ne { false setstrokeadjust false setoverprint } if } if",
        "} bind def",
        "/EndEPSF {",
        "  count XEPPS_OpCount sub { pop } repeat",
        "  countdictstack XEPPS_DictCount sub { end } repeat",
        "  XEPPS_EPSState restore",
        "} bind def",
        "%%EndResource",
        "%%EndProlog"
    };

    /**
     * Creates a document.
     *
     * @param output the stream the document is written to
     * @param tmpdir directory for the temporary file that holds the pages, or null to hold
     *               them in memory
     */
    public PSDocument(OutputStream output, File tmpdir, ImageFactory imageFactory,
                      FontCatalog fontCatalog, ErrorHandler errorHandler) throws IOException {
        this.errorHandler = errorHandler;
        this.imageFactory = imageFactory;
        this.fontCatalog = fontCatalog;
        this.tmpdir = tmpdir;
        out = new PSOutputStream(this, output);
        // PSU28 reads fontCatalog in its constructor, so it is created after that field is set.
        u28 = new PSU28();
    }

    /**
     * Sets the LanguageLevel of the output (2 or 3; default 3).
     * <BR> Can be called before <code>endDocument()</code> only.
     */
    public void setLanguageLevel(int level) {
        if (level < 2 || level > 3) {
            errorHandler.warning("Unsupported PostScript LanguageLevel: " + level
                                 + "; LanguageLevel " + LANGUAGE_LEVEL + " kept.");
            return;
        }
        LANGUAGE_LEVEL = level;
    }

    /**
     * Sets whether strings in bookmarks, links and document information are written in Unicode.
     */
    public void setUnicodeAnnotations(boolean value) {
        UNICODE_ANNOTATIONS = value;
    }

    /**
     * Sets if unused destinations should be dropped: only named destinations that a link or a
     * bookmark refers to are then written.
     */
    public void setDestinationTreatment(boolean flag) {
        dropUnusedDestinations = flag;
    }

    /**
     * Sets a document information entry (Title, Author, Subject, Keywords, Creator...).
     * Title and Creator also go into the header comments.
     */
    public void setInfo(String attr, String data) {
        info.set(attr, data);
    }

    /**
     * Returns a document-level page device entry, or null.
     */
    public String getPageDeviceEntry(String key) {
        return (String) pagedevice.get(key);
    }

    /**
     * Returns the document-level page boundaries.
     */
    public Hashtable getPageBoundaries() {
        return pageboundaries;
    }

    /**
     * Makes a value fit for a comment: each line that does not start with the prefix gets it,
     * and empty lines are dropped.
     */
    static String handlePSCommentValue(String value, String prefix) {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(value, "\r\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (sb.length() > 0)
                sb.append('\n');
            if (!line.startsWith(prefix))
                sb.append(prefix);
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Begins a new document.
     */
    public void startDocument() {
        if (started) {
            errorHandler.error("Document already started!");
            return;
        }
        pages = new Pages(this, tmpdir);
        started = true;
    }

    /**
     * Begins a page.
     *
     * @param width  width of the page (in points)
     * @param height height of the page (in points)
     * @param label  page label, written in the %%Page comment; the page number if null or empty
     */
    public void beginPage(float width, float height, String label) throws IOException {
        if (label == null || label.length() == 0)
            label = String.valueOf(pages.length() + 1);
        pages.beginPage(label);
        currentPage = pages.getCurrentPage();
        content = currentPage.contentStream;
        pageWidth = width;
        pageHeight = height;
        // Each page starts from the state its setup leaves, so the font is selected again.
        u28.resetFont();
        content.println("/XEPPS_PageState save def");
        // Links take page coordinates, and pdfmark maps its rectangle by the current matrix.
        content.println("/XEPPS_PageMatrix matrix currentmatrix def");
    }

    /**
     * Ends a page. Its PageSize is the page plus its crop offsets, unless set explicitly.
     */
    public void endPage() throws IOException {
        content.println("XEPPS_PageState restore");
        // The offsets are the ones Pages.Page.writePrinterMarks moves the page origin by.
        Pages.PageBoundaries pagepbs = new Pages.PageBoundaries(currentPage.pageboundaries);
        float[] off = (pagepbs.isMediaBoxOffset() ? pagepbs
                       : new Pages.PageBoundaries(pageboundaries)).getMediaBoxOffset();
        if (!currentPage.pagedevice.containsKey("PageSize"))
            currentPage.pagedevice.put("PageSize", "[" + (pageWidth + off[0] + off[2])
                                       + " " + (pageHeight + off[1] + off[3]) + "]");
        // The first page gives the document its default size.
        if (!pagedevice.containsKey("PageSize"))
            pagedevice.put("PageSize", currentPage.pagedevice.get("PageSize"));
        pages.endPage();
        currentPage = null;
        content = null;
    }

    /**
     * Closes a document: writes the header, the prolog, the setup (fonts, spot colors, images,
     * document information, named destinations, bookmarks), the pages and the trailer.
     */
    public void endDocument() throws IOException {
        // A document without pages still gets one (blank) page.
        if (pages.length() == 0)
            pages.insertBlankPage(0);

        out.println("%!PS-Adobe-3.0");
        info.writeHeaderComment(out, "Title");
        info.writeHeaderComment(out, "Creator");
        out.println("%%LanguageLevel: " + LANGUAGE_LEVEL);
        out.println("%%Pages: " + pages.length());
        out.println("%%EndComments");
        for (int i = 0; i < PROLOG.length; i++)
            out.println(PROLOG[i]);

        out.println("%%BeginSetup");
        out.print("/XEPPS_DocumentPageDevice <<");
        for (Enumeration e = pagedevice.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            out.print(" /" + key + " " + pagedevice.get(key));
        }
        out.println(" >> def");
        fonts.write(out, u28.fontStateTable);
        // defineresource leaves each color space on the operand stack.
        out.println("mark");
        spotColors.write(out);
        out.println("cleartomark");
        images.write(out);
        info.writePDFMarks(out);
        names.write(out, dropUnusedDestinations);
        bookmarks.write(out);
        out.println("%%EndSetup");

        pages.write(out);
        out.println("%%Trailer");
        out.println("%%EOF");
        out.flush();
        started = false;
    }


    // Affine transformations
    ////////////////////////////////////////////////////////////

    public void transform(float a, float b, float c, float d, float e, float f) throws IOException {
        content.println("[" + a + " " + b + " " + c + " " + d + " " + e + " " + f + "] concat");
    }

    public void scale(float sx, float sy) throws IOException {
        content.println(sx + " " + sy + " scale");
    }

    /**
     * Applies a counterclockwise rotation, in degrees.
     */
    public void rotate(float angle) throws IOException {
        if (angle != 0)
            content.println(angle + " rotate");
    }

    public void translate(float tx, float ty) throws IOException {
        content.println(tx + " " + ty + " translate");
    }


    // Path construction and painting
    ////////////////////////////////////////////////////////////

    public void moveTo(float x, float y) throws IOException {
        content.println(x + " " + y + " moveto");
    }

    public void lineTo(float x, float y) throws IOException {
        content.println(x + " " + y + " lineto");
    }

    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
        throws IOException {
        content.println(x1 + " " + y1 + " " + x2 + " " + y2 + " " + x3 + " " + y3 + " curveto");
    }

    public void rectangle(float x, float y, float width, float height) throws IOException {
        content.println(x + " " + y + " " + width + " " + height + " XEPPS_Rect");
    }

    public void closePath() throws IOException {
        content.println("closepath");
    }

    /**
     * Ends the path without filling or stroking it.
     */
    public void endPath() throws IOException {
        content.println("newpath");
    }

    public void fill() throws IOException {
        content.println("fill");
    }

    public void stroke() throws IOException {
        content.println("stroke");
    }

    /**
     * Intersects the clipping path with the current path; the path stays current, so
     * <code>endPath()</code> usually follows.
     */
    public void clip() throws IOException {
        content.println("clip");
    }

    public void save() throws IOException {
        content.println("gsave");
    }

    /**
     * Restores the graphics state; the font is selected again before the next text.
     */
    public void restore() throws IOException {
        content.println("grestore");
        u28.resetFont();
    }


    // Line style
    ////////////////////////////////////////////////////////////

    /**
     * Sets the dash pattern. Negative lengths are ignored; two zero lengths give a solid line.
     */
    public void setDash(float phase, float dashon, float dashoff) throws IOException {
        if (dashon < 0 || dashoff < 0)
            return;
        if (dashon == 0 && dashoff == 0)
            content.println("[] 0 setdash");
        else
            content.println("[" + dashon + " " + dashoff + "] " + phase + " setdash");
    }

    /**
     * Sets the line cap style: 0, 1 or 2; other values are ignored.
     */
    public void setLineCap(int linecap) throws IOException {
        if (linecap < 0 || linecap > 2)
            return;
        content.println(linecap + " setlinecap");
    }

    /**
     * Sets the line width in points; non-positive widths are ignored.
     */
    public void setLineWidth(float width) throws IOException {
        if (width <= 0)
            return;
        content.println(width + " setlinewidth");
    }


    // Colors
    ////////////////////////////////////////////////////////////

    public void setRGBColor(float red, float green, float blue) throws IOException {
        content.println(red + " " + green + " " + blue
                        + " setrgbcolor");
    }

    public void setCMYKColor(float c, float m, float y, float k) throws IOException {
        content.println(c + " " + m + " " + y + " " + k + " setcmykcolor");
    }

    /**
     * Sets a gray level: 0.0 is black, 1.0 white.
     */
    public void setGray(float gray) throws IOException {
        content.println(gray + " setgray");
    }

    /**
     * Sets a spot color.
     * @param cvec pure color components of the alternate color (gray, RGB or CMYK), without
     *             the tint applied.
     */
    public void setSpotColor(float tint, String spotColorName, float[] cvec) throws IOException {
        String csName = spotColors.getPSSpotColorName(spotColorName, cvec);
        if (csName == null) {
            spotColors.addSpotColor(spotColorName, cvec);
            csName = spotColors.getPSSpotColorName(spotColorName, cvec);
        }
        content.println("/" + csName + " /ColorSpace findresource setcolorspace "
                        + tint + " setcolor");
    }


    // Text
    ////////////////////////////////////////////////////////////

    /**
     * Selects the font for the text that follows; the font is processed by U28.
     */
    public void selectFont(String family, int weight, String style, String variant) {
        u28.selectFont(family, weight, style, variant);
    }

    /**
     * Sets the font with an encoding. This method does not perform U28 processing.
     * @param fontdesc     font descriptor
     * @param fsize        font size in points
     * @param fontencoding index of the font's 8-bit encoding
     */
    public void setFont(FontDescriptor fontdesc, float fsize, int fontencoding) throws IOException {
        fontSize = fsize;
        // A zero size is recorded but nothing is emitted; no text is shown until it changes.
        if (fsize == 0)
            return;
        fontSlant = (float) fontdesc.record.extraSlantAngle;
        String fontName = fonts.getPSFontName(fontdesc, fontencoding);
        // The horizontal scale and the slant go into the font matrix.
        content.println("/" + fontName + " [" + (fsize * hscale) + " 0 "
                        + (fsize * (float) Math.tan(Math.toRadians(fontSlant))) + " "
                        + fsize + " 0 0] selectfont");
    }

    public void resetFont() {
        u28.resetFont();
    }

    public void setFontSize(float newsize) {
        fontSize = newsize;
        resetFont();
    }

    /**
     * Scales the font horizontally; a non-positive stretch falls back to 1 after a warning.
     */
    public void setHorzScale(float stretch) {
        if (stretch <= 0f) {
            errorHandler.warning("Wrong font stretch: " + stretch + "!");
            stretch = 1f;
        }
        hscale = stretch;
        newpos = true;
        resetFont();
    }

    /**
     * Sets the position of the text that follows.
     */
    public void setTextPos(float x, float y) {
        text_x = x;
        text_y = y;
        newpos = true;
    }

    public void setCharSpacing(float spacing) {
        cspace = spacing;
    }

    public void setWordSpacing(float spacing) {
        wspace = spacing;
    }

    /**
     * Draws text at the current text position. The text is subject to U28 processing.
     */
    public void processText(String text) throws IOException {
        u28.processText(text);
    }

    /**
     * Draws text at the given point. This method does not perform U28 processing.
     */
    public void showXY(String text, float x, float y) throws IOException {
        if (text == null || text.length() == 0 || fontSize == 0)
            return;
        moveTo(x, y);
        show(text);
    }

    /**
     * Draws text at the current point. This method does not perform U28 processing.
     */
    public void show(String text) throws IOException {
        if (text == null || text.length() == 0 || fontSize == 0)
            return;
        new PSText(text, cspace, wspace, textRenderMode).write(content);
    }


    // Images
    ////////////////////////////////////////////////////////////

    /**
     * Places an image with its lower left corner at the origin, at its own size in points.
     *
     * @param location the location of the image (as URL)
     * @param type     the MIME type of the image, or null
     */
    public void placeImage(URLSpec location, String type) throws IOException {
        com.ixrivia.graphics.Image img;
        try {
            img = imageFactory.makeImage(location, type);
        } catch (IOException e) {
            errorHandler.exception("Failed to read image file", e);
            return;
        } catch (ImageFormatException e) {
            errorHandler.exception("Cannot parse image file", e);
            return;
        } catch (UnregisteredMIMETypeException e) {
            errorHandler.error("Unknown MIME type: " + type);
            return;
        }
        placeImage(img);
    }

    /**
     * EPS is included as it is and vector images are drawn into the page; bitmaps are written
     * once in the setup (see Images) and called by name.
     */
    void placeImage(com.ixrivia.graphics.Image img) throws IOException {
        if (img instanceof EPSImage) {
            EPS eps = new EPS((EPSImage) img);
            content.println("BeginEPSF");
            content.println(-eps.bbox[0] + " " + -eps.bbox[1] + " translate");
            content.println(eps.bbox[0] + " " + eps.bbox[1] + " "
                            + (eps.bbox[2] - eps.bbox[0]) + " "
                            + (eps.bbox[3] - eps.bbox[1]) + " XEPPS_Rect clip newpath");
            eps.writeEPS(content);
            content.println("EndEPSF");
        } else if (img instanceof VectorImage && ((VectorImage) img).supportsVectorRendering) {
            ImageTree tree;
            try {
                tree = ((VectorImage) img).getImageTree();
            } catch (ImageFormatException e) {
                errorHandler.exception("Cannot parse image '" + img.toDisplayString() + "'", e);
                return;
            }
            paintImageTree(tree);
        } else {
            Image psimg;
            try {
                psimg = images.addImg(img);
            } catch (ImageFormatException e) {
                errorHandler.exception("Cannot parse image '" + img.toDisplayString() + "'", e);
                return;
            }
            content.println("gsave " + img.width + " " + img.height
                            + " scale " + psimg.id + " grestore");
        }
    }

    /**
     * Draws the tree clipped to its box. The text state of the page is kept aside meanwhile.
     */
    private void paintImageTree(ImageTree tree) throws IOException {
        float[] state = {fontSize, hscale, cspace, wspace, text_x, text_y};
        boolean savedNewpos = newpos;
        FontDescriptor font = u28.font();
        int encoding = u28.encoding();
        save();
        rectangle((float) tree.startX, (float) tree.startY, (float) tree.width, (float) tree.height);
        clip();
        endPath();
        cspace = 0;
        wspace = 0;
        paintGraphicObject(tree.root);
        restore();
        fontSize = state[0];
        hscale = state[1];
        cspace = state[2];
        wspace = state[3];
        text_x = state[4];
        text_y = state[5];
        newpos = savedNewpos;
        u28.restoreFont(font, encoding);
    }

    private void paintGraphicObject(GraphicObject obj) throws IOException {
        if (obj instanceof GraphicGroup) {
            GraphicGroup g = (GraphicGroup) obj;
            save();
            if (!g.isIdentityTransform())
                transform(g.matrix);
            if (g.clippath != null) {
                content.println(addClipPath(g.clippath) == 0 ? "clip" : "eoclip");
                endPath();
            }
            for (Enumeration e = g.children.elements(); e.hasMoreElements(); )
                paintGraphicObject((GraphicObject) e.nextElement());
            restore();
        } else if (obj instanceof Contour) {
            Contour c = (Contour) obj;
            boolean filled = c.fill != null;
            boolean stroked = c.stroke != null && c.stroke.paint != null;
            if (!filled && !stroked)
                return;
            save();
            if (obj instanceof Path) {
                addPath((Path) obj);
                if (filled) {
                    // A stroke follows on the same path, so the fill keeps it.
                    if (stroked)
                        content.println("gsave");
                    setPaint(c.fill);
                    content.println(c.fillRule == 0 ? "fill" : "eofill");
                    if (stroked)
                        content.println("grestore");
                }
                if (stroked) {
                    setStroke(c.stroke);
                    stroke();
                }
            } else if (obj instanceof Text) {
                if (filled) {
                    setPaint(c.fill);
                    showText((Text) obj, PSText.TRM_FILL);
                }
                if (stroked) {
                    setStroke(c.stroke);
                    showText((Text) obj, PSText.TRM_STROKE);
                    stroke();
                }
            }
            restore();
        } else if (obj instanceof ExternalImage) {
            placeImage(((ExternalImage) obj).image);
        }
    }

    /**
     * Adds the outlines of a clipping group to the current path and returns the clip rule of
     * the last contour. Transforms apply to the outlines only: the matrix is restored after them.
     */
    private int addClipPath(GraphicObject obj) throws IOException {
        int rule = 0;
        if (obj instanceof GraphicGroup) {
            GraphicGroup g = (GraphicGroup) obj;
            boolean transformed = !g.isIdentityTransform();
            if (transformed) {
                content.println("matrix currentmatrix");
                transform(g.matrix);
            }
            for (Enumeration e = g.children.elements(); e.hasMoreElements(); )
                rule = addClipPath((GraphicObject) e.nextElement());
            if (transformed)
                content.println("setmatrix");
        } else if (obj instanceof Path) {
            addPath((Path) obj);
            rule = ((Path) obj).clipRule;
        } else if (obj instanceof Text) {
            showText((Text) obj, PSText.TRM_CLIP);
            rule = ((Text) obj).clipRule;
        } else {
            errorHandler.warning("Unexpected element in the clipPath: " + obj.getClass() + "; skipped");
        }
        return rule;
    }

    private void transform(double[] m) throws IOException {
        transform((float) m[0], (float) m[1], (float) m[2], (float) m[3], (float) m[4], (float) m[5]);
    }

    private void addPath(Path p) throws IOException {
        for (Enumeration e = p.subs.elements(); e.hasMoreElements(); ) {
            Subpath sp = (Subpath) e.nextElement();
            moveTo((float) sp.startX, (float) sp.startY);
            for (Enumeration s = sp.segs.elements(); s.hasMoreElements(); ) {
                Subpath.Segment seg = (Subpath.Segment) s.nextElement();
                if (seg instanceof Subpath.Curve) {
                    Subpath.Curve c = (Subpath.Curve) seg;
                    curveTo((float) c.cpx1, (float) c.cpy1, (float) c.cpx2, (float) c.cpy2,
                            (float) c.xend, (float) c.yend);
                } else {
                    lineTo((float) seg.xend, (float) seg.yend);
                }
            }
            if (sp.closed)
                closePath();
        }
    }

    private void showText(Text tx, int renderMode) throws IOException {
        setFontSize((float) tx.font.size);
        setHorzScale((float) tx.font.stretch);
        selectFont(tx.font.family, tx.font.weight, tx.font.style, tx.font.variant);
        textRenderMode = renderMode;
        setTextPos((float) tx.x, (float) tx.y);
        processText(tx.value);
        textRenderMode = PSText.TRM_FILL;
    }

    private void setStroke(StrokeSpec ss) throws IOException {
        content.println(ss.thickness + " setlinewidth " + ss.lineCap + " setlinecap "
                        + ss.lineJoin + " setlinejoin");
        if (ss.lineJoin == StrokeSpec.LINEJOIN_MITER)
            content.println(ss.miterLimit + " setmiterlimit");
        if (ss.dashArray != null) {
            content.print("[");
            for (int i = 0; i < ss.dashArray.length; i++)
                content.print((i > 0 ? " " : "") + ss.dashArray[i]);
            content.println("] " + ss.dashPhase + " setdash");
        }
        setPaint(ss.paint);
    }

    /**
     * Opaque colors are set; other paints (gradients, patterns) are not supported and leave
     * the color as it is.
     */
    private void setPaint(PaintSpec paint) throws IOException {
        if (paint instanceof OpaqueColor.SpotColor) {
            OpaqueColor.SpotColor spot = (OpaqueColor.SpotColor) paint;
            // Without an alternate color, or with one of an unknown type, one zero component is
            // used.
            float[] altcolor = components(spot.altcolor);
            setSpotColor((float) spot.tint, spot.colorant, altcolor != null ? altcolor : new float[] {0f});
        } else if (paint instanceof OpaqueColor.Registration) {
            // Registration color is a tint of the colorant "All".
            setSpotColor((float) ((OpaqueColor.Registration) paint).tint, "All", new float[] {0f});
        } else {
            float[] c = components(paint);
            if (c == null)
                return;
            switch (c.length) {
            case 1: setGray(c[0]); break;
            case 3: setRGBColor(c[0], c[1], c[2]); break;
            default: setCMYKColor(c[0], c[1], c[2], c[3]);
            }
        }
    }

    /**
     * Components of a gray, RGB or CMYK color; null for anything else.
     */
    private static float[] components(PaintSpec paint) {
        if (paint instanceof OpaqueColor.Grayscale)
            return new float[] {(float) ((OpaqueColor.Grayscale) paint).g};
        if (paint instanceof OpaqueColor.RGB) {
            OpaqueColor.RGB rgb = (OpaqueColor.RGB) paint;
            return new float[] {(float) rgb.r, (float) rgb.g, (float) rgb.b};
        }
        if (paint instanceof OpaqueColor.CMYK) {
            OpaqueColor.CMYK cmyk = (OpaqueColor.CMYK) paint;
            return new float[] {(float) cmyk.c, (float) cmyk.m, (float) cmyk.y, (float) cmyk.k};
        }
        return null;
    }


    // Links, destinations and bookmarks (pdfmarks)
    ////////////////////////////////////////////////////////////

    /**
     * Inserts a link to a named destination on the current page.
     *
     * @param destId a destination name, as given to <code>addNamedDestination()</code>
     */
    public void addLocalLink(String destId, float x1, float y1, float x2, float y2) throws IOException {
        String name = names.makePSName(destId);
        names.markUsed(name);
        content.println("gsave XEPPS_PageMatrix setmatrix [/Rect [" + x1 + " " + y1 + " " + x2 + " " + y2
                        + "] /Border [0 0 0] /Dest /" + name + " /Subtype /Link /ANN pdfmark grestore");
    }

    /**
     * Inserts an external link on the current page.
     *
     * @param newWindow if true, the target is opened in a new window
     */
    public void addWebLink(float x1, float y1, float x2, float y2, String url, boolean newWindow)
        throws IOException {
        content.println("gsave XEPPS_PageMatrix setmatrix [/Rect [" + x1 + " " + y1 + " " + x2 + " " + y2 + "] /Border [0 0 0]");
        content.createAction(url, newWindow);
        content.println("/Subtype /Link /ANN pdfmark grestore");
    }

    /**
     * Inserts a named destination on the current page.
     */
    public void addNamedDestination(String destName, float x, float y) {
        if (currentPage == null) {
            errorHandler.error("Named destination cannot be added, page is not initialized!");
            return;
        }
        names.addDestination(names.makePSName(destName), pages.length(), x, y);
    }

    /**
     * Inserts a bookmark pointing to a named destination. Parents are added before their
     * children.
     *
     * @param id     bookmark id, unique in the document
     * @param parent id of the parent bookmark, or 0 for a top-level bookmark
     * @param isOpen whether the children are shown
     */
    public void addLocalBookmark(String anchorId, String title, int id, int parent, boolean isOpen) {
        String name = names.makePSName(anchorId);
        names.markUsed(name);
        bookmarks.addBookmark(title, id, parent, name, null, isOpen, false);
    }

    /**
     * Inserts a bookmark pointing to an external URL.
     */
    public void addWebBookmark(String title, int id, int parent, String url, boolean isOpen,
                               boolean newWindow) {
        bookmarks.addBookmark(title, id, parent, null, url, isOpen, newWindow);
    }


    /**
     * Shows text through 8-bit encodings only: Fonts writes every font used as re-encoded
     * copies, one per encoding.
     */
    protected class PSU28 extends U28 {

        PSU28() {
            super(PSDocument.this.fontCatalog);
        }

        FontDescriptor font() {
            return curFont;
        }

        int encoding() {
            return fontEncoding;
        }

        void restoreFont(FontDescriptor font, int encoding) {
            curFont = font;
            fontEncoding = encoding;
            fontSpecified = false;
        }

        protected void flushTextBuffer() throws IOException {
            if (itxt == 0)
                return;
            if (!fontSpecified) {
                setFont(curFont, fontSize, fontEncoding);
                fontSpecified = true;
            }
            String text = new String(txt, 0, itxt);
            itxt = 0;
            // After setTextPos the first run moves to the position; later runs continue from
            // the current point.
            if (newpos) {
                showXY(text, text_x, text_y);
                newpos = false;
            } else {
                show(text);
            }
        }

        protected boolean isOneByteText(FontRecord rec) {
            return true;
        }

        protected boolean isProcessAsUnicode(FontRecord rec) {
            return false;
        }
    }
}
