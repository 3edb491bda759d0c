package com.ixrivia.afplib;

import com.ixrivia.afpcommon.CodePage;
import com.ixrivia.graphics.Image;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.cmp.ImageFactory;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Attr;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * One page of the AFP document: it collects the page's text, drawings, images, NOP comments and
 * tags from the intermediate format, then renders them as one MO:DCA page.
 * Lengths arrive in millipoints with y up from the bottom left corner, under the current
 * translate and rotate elements; on the page they are in AFP units with y down from the top left.
 * Fonts come from the AFPFont aliases of their family: up to 9 character set names, in three
 * groups for normal weight, bold (600 to 900) and light (100 to 300), each giving normal, italic
 * and oblique. A name that starts with CZ is an outline font, drawn at the text's size.
 */
public class XPage {
    private static final String[] STYLES = {"normal", "italic", "oblique"};
    /** The most GOCA data put into one graphics object, well below the field limit. */
    private static final int GOCA_LIMIT = 28000;

    private final AFPDocument document;
    private final Session session;
    private final ErrorHandler logger;
    private final Map afpFonts;
    private final Map afpFontForcedCodepages;
    private final ConfigManager configManager;
    /** the code page of the font elements */
    private CodePage fontsCodePage = null;
    /** page height in millipoints */
    private final int height;
    /** page size in AFP units */
    private final Point2D size;

    private AffineTransform transform = new AffineTransform();
    private Point2D clipFrom = new Point2D(0, 0);
    private Point2D clipTill = new Point2D(0, 0);
    /** transform, clipFrom and clipTill saved by each open clip */
    private final ArrayList clips = new ArrayList();

    private final ArrayList fonts = new ArrayList();
    private final IdentityHashMap forcedCodePages = new IdentityHashMap();
    private final HashSet unmappedFamilies = new HashSet();
    private XFont currentStyle = null;

    private final ArrayList objects = new ArrayList();
    private final ArrayList nopComments = new ArrayList();
    private final ArrayList tags = new ArrayList();
    private ArrayList polygon = null;
    private Attr.Color polygonColor = null;

    /** A filled area of the page, drawn with GOCA. */
    private static class Shape extends XYObject {
        final Point2D[] points;

        Shape(Point2D[] points, Attr.Color color) {
            super(points[0], color, 0);
            this.points = points;
        }
    }

    public XPage(AFPDocument document, Attributes pageAttrs, String fontsCodePage, Session session,
            ErrorHandler logger, Map afpFonts, Map afpFontForcedCodepages,
            ConfigManager configManager, ArrayList codePages) {
        this.document = document;
        this.session = session;
        this.logger = logger;
        this.afpFonts = afpFonts;
        this.afpFontForcedCodepages = afpFontForcedCodepages;
        this.configManager = configManager;
        this.height = Util.parseLength(pageAttrs.getValue("height"));
        this.size = new Point2D(AFP.toAFPCoordinates(Util.parseLength(pageAttrs.getValue("width"))),
                                AFP.toAFPCoordinates(height));
        // the code page named fontsCodePage, else the first one
        for (int i = 0; i < codePages.size(); i++) {
            if (codePages.get(i) instanceof CodePage) {
                CodePage cp = (CodePage) codePages.get(i);
                if (this.fontsCodePage == null || cp.afpCodepage.equals(fontsCodePage)) {
                    this.fontsCodePage = cp;
                }
                if (cp.afpCodepage.equals(fontsCodePage)) {
                    break;
                }
            }
        }
        getAFP().utf8TextDecoder.setCodePages(codePages);
    }

    public AFP getAFP() {
        return document.afp;
    }

    public AFPDocument getDocument() {
        return document;
    }

    // Coordinates

    /** Converts a point of the page, as a pinpoint gives it, into the page's AFP coordinates. */
    public Point2D toPageCoordinates(int x, int y) {
        return new Point2D(AFP.toAFPCoordinates(x), AFP.toAFPCoordinates(height - y));
    }

    /** Converts a point of the intermediate format, in the current frame, into AFP coordinates. */
    private Point2D point(double x, double y) {
        java.awt.geom.Point2D p = transform.transform(new java.awt.geom.Point2D.Double(x, y), null);
        return new Point2D(AFP.toAFPCoordinates((int) Math.round(p.getX())),
                           AFP.toAFPCoordinates(height - (int) Math.round(p.getY())));
    }

    /** The current rotation as AFP measures it: clockwise, in quarter turns. */
    private int orientation() {
        double phi = Math.toDegrees(Math.atan2(transform.getShearY(), transform.getScaleX()));
        int quarter = (int) Math.round(phi / 90) * 90;
        return ((360 - quarter) % 360 + 360) % 360;
    }

    private static int length(Attributes attrs, String name) {
        return Util.parseLength(attrs.getValue(name));
    }

    public void setRotation(Attributes attrs) {
        transform.rotate(Math.toRadians(Double.parseDouble(attrs.getValue("phi"))));
    }

    public void setTranslation(Attributes attrs) {
        transform.translate(length(attrs, "x"), length(attrs, "y"));
    }

    /**
     * Starts a clip: images placed inside are trimmed to it. Rotations and translations inside it
     * end with it.
     */
    public void setClipOn(Attributes attrs) {
        clips.add(new Object[] {transform.clone(), clipFrom, clipTill});
        Point2D from = point(length(attrs, "x-from"), length(attrs, "y-from"));
        Point2D till = point(length(attrs, "x-till"), length(attrs, "y-till"));
        clipFrom = from;
        clipTill = till;
    }

    public void setClipOff() {
        if (clips.isEmpty()) {
            return;
        }
        Object[] saved = (Object[]) clips.remove(clips.size() - 1);
        transform = (AffineTransform) saved[0];
        clipFrom = (Point2D) saved[1];
        clipTill = (Point2D) saved[2];
    }

    // Fonts

    /** Selects the font that a font element names. */
    public void setTextStyle(Attributes attrs) {
        String family = attrs.getValue("family");
        String weightValue = attrs.getValue("weight");
        int weight = weightValue == null ? 400 : Integer.parseInt(weightValue.trim());
        String style = attrs.getValue("style") == null ? "normal" : attrs.getValue("style");
        String name = afpFontName(family, weight, style);
        if (name == null) {
            if (unmappedFamilies.add(family)) {
                logger.error("No AFP font is mapped to font family " + family + "; its text is not written");
            }
            currentStyle = null;
            return;
        }
        currentStyle = getFont(name, family, weight, style, length(attrs, "size"), fontsCodePage);
    }

    /** Continues with the font of another page. */
    public void setTextStyle(XFont font) {
        if (font != null) {
            currentStyle = getFont(font.familyName, font.psNames[0], font.weight, font.subtype, font.resolution, font.codePage);
        }
    }

    public XFont getCurrentStyle() {
        return currentStyle;
    }

    /** The current font with another code page. */
    public XFont getCurrentStyleWithCharset(CodePage codePage) {
        XFont f = currentStyle;
        return f == null ? null : getFont(f.familyName, f.psNames[0], f.weight, f.subtype, f.resolution, codePage);
    }

    private String afpFontName(String family, int weight, String style) {
        String[] aliases = family == null ? null : (String[]) afpFonts.get(family);
        if (aliases == null) {
            return null;
        }
        int row = weight >= 600 ? 3 : weight <= 300 ? 6 : 0;
        int column = 0;
        for (int i = 0; i < STYLES.length; i++) {
            if (STYLES[i].equals(style)) {
                column = i;
            }
        }
        String[] tries = {aliases[row + column], aliases[row], aliases[column], aliases[0]};
        for (int i = 0; i < tries.length; i++) {
            if (tries[i] != null) {
                return tries[i];
            }
        }
        return null;
    }

    /**
     * The page's font for a character set and code page (and size, for outline fonts), made on
     * first use under the next local id.
     */
    private XFont getFont(String name, String family, int weight, String style, int fontSize, CodePage codePage) {
        String forced = (String) afpFontForcedCodepages.get(family);
        if (forced != null) {
            CodePage cp = (CodePage) forcedCodePages.get(codePage);
            if (cp == null) {
                cp = new CodePage(forced, codePage.codepage, 0, 0, codePage.forceLatin);
                cp.ranges = codePage.ranges;
                cp.unicodeToAFP = codePage.unicodeToAFP;
                forcedCodePages.put(codePage, cp);
            }
            codePage = cp;
        }
        boolean outline = name.startsWith("CZ");
        for (int i = 0; i < fonts.size(); i++) {
            XFont f = (XFont) fonts.get(i);
            if (f.familyName.equals(name) && f.codePage == codePage && (!outline || f.resolution == fontSize)) {
                return f;
            }
        }
        String id = Integer.toString(fonts.size() + 1);
        String[] psNames = {family};
        XFont f = outline ? new XOutlineFont(session, id, name, weight, style, fontSize, psNames, codePage)
                          : new XFont(session, id, name, weight, style, fontSize, psNames, codePage);
        fonts.add(f);
        return f;
    }

    // Content

    public void addText(Attributes attrs, Attr.Color color, int letterSpacing, int wordSpacing) {
        String value = attrs.getValue("value");
        if (value == null || value.length() == 0 || currentStyle == null) {
            return;
        }
        Point2D origin = point(length(attrs, "x"), length(attrs, "y"));
        XTextPiece.generate(origin, value, AFP.toAFPCoordinates(length(attrs, "width")), currentStyle, color,
                AFP.toAFPCoordinates(letterSpacing), AFP.toAFPCoordinates(wordSpacing), orientation(),
                logger, objects, this, configManager);
    }

    /** A line of the given thickness; dashed and dotted lines are drawn as their dashes. */
    public void addLine(Attributes attrs, Attr.Color color) {
        double x1 = length(attrs, "x-from"), y1 = length(attrs, "y-from");
        double dx = length(attrs, "x-till") - x1, dy = length(attrs, "y-till") - y1;
        double t = length(attrs, "thickness");
        double len = Math.sqrt(dx * dx + dy * dy);
        if (t <= 0 || len == 0) {
            return;
        }
        String style = attrs.getValue("style");
        double dash = len, gap = 0;
        if ("dashed".equals(style)) {
            dash = 3 * t;
            gap = 2 * t;
        } else if ("dotted".equals(style)) {
            dash = t;
            gap = t;
        }
        double nx = -dy / len * t / 2, ny = dx / len * t / 2;
        for (double s = 0; s < len; s += dash + gap) {
            double e = Math.min(s + dash, len);
            double sx = x1 + dx * s / len, sy = y1 + dy * s / len;
            double ex = x1 + dx * e / len, ey = y1 + dy * e / len;
            objects.add(new Shape(new Point2D[] {
                point(sx + nx, sy + ny), point(ex + nx, ey + ny),
                point(ex - nx, ey - ny), point(sx - nx, sy - ny)}, color));
        }
    }

    public void addRectangle(Attributes attrs, Attr.Color color) {
        int x1 = length(attrs, "x-from"), y1 = length(attrs, "y-from");
        int x2 = length(attrs, "x-till"), y2 = length(attrs, "y-till");
        objects.add(new Shape(new Point2D[] {
            point(x1, y1), point(x2, y1),
            point(x2, y2), point(x1, y2)}, color));
    }

    /** A rectangle filled with a bilevel pattern of the color's gray level. */
    public void addShadedRectangle(Attributes attrs, Attr.Color color) {
        int x1 = length(attrs, "x-from"), y1 = length(attrs, "y-from");
        int x2 = length(attrs, "x-till"), y2 = length(attrs, "y-till");
        Point2D origin = point(Math.min(x1, x2), Math.max(y1, y2));
        Point2D area = new Point2D(AFP.toAFPCoordinates(Math.abs(x2 - x1)), AFP.toAFPCoordinates(Math.abs(y2 - y1)));
        objects.add(new XGraphic(this, color, origin, area, configManager));
    }

    public void setupPolygon(Attr.Color color, Attributes attrs) {
        polygon = new ArrayList();
        polygonColor = color;
    }

    public void addPoint(Attributes attrs) {
        if (polygon != null) {
            polygon.add(point(length(attrs, "x"), length(attrs, "y")));
        }
    }

    public void addPolygon() {
        if (polygon != null && polygon.size() >= 3) {
            objects.add(new Shape((Point2D[]) polygon.toArray(new Point2D[polygon.size()]), polygonColor));
        }
        polygon = null;
    }

    /**
     * An image: written inline, or, with an object token and a resource file, as a resource the
     * page includes. With a resource file, a format, if given, is the object's type, and a source,
     * if given, is the file put into the resource file in place of the image.
     */
    public void addGraphic(Attributes attrs, ImageFactory imageFactory, String afpObjectToken, boolean embed,
            String format, String srcOverride) {
        String src = attrs.getValue("src");
        String base = attrs.getValue("base");
        String type = attrs.getValue("type");
        Image image;
        try {
            URLSpec spec = base == null ? new URLSpec(src) : new URLSpec(new URLSpec(base), src);
            image = imageFactory.makeImage(spec, type, session);
        } catch (MalformedURLException e) {
            logger.exception("Bad image location " + src, e);
            return;
        }
        boolean resource = document.isUsingResource();
        String mimeType = format != null && resource ? format : image != null ? image.mimetype : type;
        int width = length(attrs, "width"), imageHeight = length(attrs, "height");
        Point2D origin = point(length(attrs, "x-from"), length(attrs, "y-from") + imageHeight);
        Point2D area = new Point2D(AFP.toAFPCoordinates(width), AFP.toAFPCoordinates(imageHeight));
        objects.add(new XGraphic(document, srcOverride != null && resource ? null : image,
                srcOverride != null ? srcOverride : src, base, mimeType, origin,
                scale(attrs, "scale-x"), scale(attrs, "scale-y"), area, orientation(),
                (Point2D) clipFrom.clone(), (Point2D) clipTill.clone(), afpObjectToken, embed, configManager));
    }

    private static float scale(Attributes attrs, String name) {
        String v = attrs.getValue(name);
        return v == null ? 1 : Float.parseFloat(v);
    }

    /** Warns once about a spot color that is no registered highlight color. */
    public void registerHighlightColor(Attr.Color.SpotColor color) {
        getAFP().highlightColors.checkColor(color, logger);
    }

    public void addNOPComment(NOPComment comment) {
        nopComments.add(comment);
    }

    public void addPageTag(Tag tag) {
        tags.add(tag);
    }

    // Output

    /**
     * Writes the page: NOP comments placed before it, BPG, those placed after it, the active
     * environment group with the fonts, the tags, then the objects in their order (runs of text
     * as one text object, runs of drawings as one graphics object), and EPG.
     */
    public void render() throws IOException, AFPInternalException {
        AFP afp = getAFP();
        String name = afp.genPageName();
        writeNOPComments(afp, true);
        afp.writeModcaSFNamed("BPG", name);
        writeNOPComments(afp, false);
        afp.writeActiveEnvironmentGroup(size, fonts);
        afp.processTags(tags);
        for (int i = 0; i < objects.size(); ) {
            Object o = objects.get(i);
            if (o instanceof XTextPiece) {
                i = renderText(afp, i);
            } else if (o instanceof Shape) {
                i = renderShapes(afp, i);
            } else {
                ((XYObject) o).writeToAFP(afp);
                i++;
            }
            afp.flush();
        }
        afp.writeModcaSFNamed("EPG", name);
        afp.flush();
    }

    private void writeNOPComments(AFP afp, boolean beforePage) throws IOException, AFPInternalException {
        for (int i = 0; i < nopComments.size(); i++) {
            NOPComment c = (NOPComment) nopComments.get(i);
            if (c.beforePageBegin == beforePage) {
                afp.writeModcaSF("NOP");
                afp.writeText(c.comment);
            }
        }
    }

    /** Writes the text pieces from i on; a piece that fails is dropped whole. */
    private int renderText(AFP afp, int i) throws IOException {
        afp.beginText();
        for (; i < objects.size() && objects.get(i) instanceof XTextPiece; i++) {
            afp.startAccumulation();
            ((XTextPiece) objects.get(i)).writeToAFP(afp);
            afp.stopAccumulation();
        }
        afp.endText();
        return i;
    }

    /**
     * Writes the drawings from i on into a graphics object spanning the page, whose y axis points
     * up.
     */
    private int renderShapes(AFP afp, int i) throws IOException, AFPInternalException {
        GocaOrders orders = new GocaOrders(afp, logger);
        orders.writeGOCABegin(null, size, new Point2D(0, 0));
        for (int length = 0; i < objects.size() && objects.get(i) instanceof Shape && length < GOCA_LIMIT; i++) {
            Shape s = (Shape) objects.get(i);
            Point2D[] p = new Point2D[s.points.length + 1];
            for (int j = 0; j < p.length; j++) {
                Point2D q = s.points[j % s.points.length];
                p[j] = new Point2D(q.x, size.y - q.y);
            }
            orders.setColor(s.color);
            orders.writeGBAR_BeginArea();
            // a line order takes at most 63 points; the next one starts where it ended
            for (int from = 0; from < p.length - 1; from += 62) {
                Point2D[] part = new Point2D[Math.min(63, p.length - from)];
                System.arraycopy(p, from, part, 0, part.length);
                orders.writeGLINE_LineGivenPosition(part);
            }
            orders.writeGEAR_EndArea();
            length += 4 * p.length + 40;
        }
        orders.writeEndSegment();
        orders.writeGOCAEnd();
        return i;
    }
}
