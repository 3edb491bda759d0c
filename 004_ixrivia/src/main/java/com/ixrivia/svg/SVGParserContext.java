/*
 * Holds the presentation state of one SVG element and resolves its property values into points,
 * colors, stroke settings and fonts. createContext copies the inherited fields from the enclosing
 * context; setViewport sets the bases for percentages; setProperties reads each property from the
 * matched style rules, the 'style' attribute and the presentation attributes, in the order the
 * properties table gives. Contexts form a chain through prev, which 'inherit' values and ancestor
 * selector matching both walk. The stroke object, the fonts array and the font cache can be shared
 * between contexts, so the stroke is copied before any change.
 */
package com.ixrivia.svg;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.PaintSpec;
import com.ixrivia.graphics.vector.StrokeSpec;
import com.ixrivia.svg.css.Selector;
import com.ixrivia.svg.css.Style;
import com.ixrivia.svg.css.StyleSheet;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.URLSpec;

import java.util.Enumeration;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * The properties in force for one SVG element. A context is made for each element, inheriting
 * the inherited properties of the enclosing element's context (prev); setProperties then applies
 * the element's presentation attributes, the style sheet rules that match it and its 'style'
 * attribute, in increasing priority ('!important' rules win over the 'style' attribute).
 * Lengths are in points (see SVGAttrValue).
 */
public class SVGParserContext {

    /**
     * The SVG color keywords, mapped to Integer values 0xRRGGBB.
     */
    public static final Hashtable colorNames = new Hashtable();

    static {
        // The text holds whitespace-separated pairs: a keyword, then its six hex digits.
        StringTokenizer st = new StringTokenizer(""
        + "aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff "
        + "beige f5f5dc bisque ffe4c4 black 000000 blanchedalmond ffebcd blue 0000ff "
        + "blueviolet 8a2be2 brown a52a2a burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 "
        + "chocolate d2691e coral ff7f50 cornflowerblue 6495ed cornsilk fff8dc crimson dc143c "
        + "cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 "
        + "darkgreen 006400 darkgrey a9a9a9 darkkhaki bdb76b darkmagenta 8b008b "
        + "darkolivegreen 556b2f darkorange ff8c00 darkorchid 9932cc darkred 8b0000 "
        + "darksalmon e9967a darkseagreen 8fbc8f darkslateblue 483d8b darkslategray 2f4f4f "
        + "darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3 deeppink ff1493 "
        + "deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff firebrick b22222 "
        + "floralwhite fffaf0 forestgreen 228b22 fuchsia ff00ff gainsboro dcdcdc "
        + "ghostwhite f8f8ff gold ffd700 goldenrod daa520 gray 808080 green 008000 "
        + "greenyellow adff2f grey 808080 honeydew f0fff0 hotpink ff69b4 indianred cd5c5c "
        + "indigo 4b0082 ivory fffff0 khaki f0e68c lavender e6e6fa lavenderblush fff0f5 "
        + "lawngreen 7cfc00 lemonchiffon fffacd lightblue add8e6 lightcoral f08080 "
        + "lightcyan e0ffff lightgoldenrodyellow fafad2 lightgray d3d3d3 lightgreen 90ee90 "
        + "lightgrey d3d3d3 lightpink ffb6c1 lightsalmon ffa07a lightseagreen 20b2aa "
        + "lightskyblue 87cefa lightslategray 778899 lightslategrey 778899 "
        + "lightsteelblue b0c4de lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 "
        + "magenta ff00ff maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd "
        + "mediumorchid ba55d3 mediumpurple 9370db mediumseagreen 3cb371 "
        + "mediumslateblue 7b68ee mediumspringgreen 00fa9a mediumturquoise 48d1cc "
        + "mediumvioletred c71585 midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 "
        + "moccasin ffe4b5 navajowhite ffdead navy 000080 oldlace fdf5e6 olive 808000 "
        + "olivedrab 6b8e23 orange ffa500 orangered ff4500 orchid da70d6 palegoldenrod eee8aa "
        + "palegreen 98fb98 paleturquoise afeeee palevioletred db7093 papayawhip ffefd5 "
        + "peachpuff ffdab9 peru cd853f pink ffc0cb plum dda0dd powderblue b0e0e6 "
        + "purple 800080 red ff0000 rosybrown bc8f8f royalblue 4169e1 saddlebrown 8b4513 "
        + "salmon fa8072 sandybrown f4a460 seagreen 2e8b57 seashell fff5ee sienna a0522d "
        + "silver c0c0c0 skyblue 87ceeb slateblue 6a5acd slategray 708090 slategrey 708090 "
        + "snow fffafa springgreen 00ff7f steelblue 4682b4 tan d2b48c teal 008080 "
        + "thistle d8bfd8 tomato ff6347 turquoise 40e0d0 violet ee82ee wheat f5deb3 "
        + "white ffffff whitesmoke f5f5f5 yellow ffff00 yellowgreen 9acd32 "
        );
        // Each pass takes two tokens, the name and then its hex value; parsing in radix 16 gives
        // the 0xRRGGBB integer.
        while (st.hasMoreTokens())
            colorNames.put(st.nextToken(), Integer.valueOf(st.nextToken(), 16));
    }

    /**
     * The xml:space attribute is looked up by this namespace URI with the local name "space".
     */
    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    /**
     * The properties read, in the order they are applied: font-size first, as em lengths depend
     * on it, and color before the paints that may say 'currentColor'.
     */
    private static final String[] properties = {
        "font-size", "color", "fill", "fill-opacity", "fill-rule", "stroke", "stroke-width",
        "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "stroke-dasharray",
        "stroke-dashoffset", "stroke-opacity", "opacity", "clip-path", "clip-rule", "overflow",
        "display", "font-family", "font-weight", "font-style", "font-variant", "font-stretch",
        "word-spacing", "letter-spacing", "baseline-shift", "text-anchor", "marker",
        "marker-start", "marker-mid", "marker-end"
    };

    /**
     * The index drives the size: index 3 ('medium') is 12 pt, and each step multiplies by 1.2, so
     * 'large' gives 14.4 and 'xx-small' gives 12 / 1.728, about 6.94.
     */
    private static final String[] fontSizes = {
        "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large"
    };
    /**
     * These pair by index with stretchValues, so 'normal' (index 4) maps to 1.
     */
    private static final String[] stretchNames = {
        "ultra-condensed", "extra-condensed", "condensed", "semi-condensed", "normal",
        "semi-expanded", "expanded", "extra-expanded", "ultra-expanded"
    };
    /**
     * Ascending order matters: the 'wider' and 'narrower' search in setProperty relies on it to
     * find the next step.
     */
    private static final double[] stretchValues = { 0.5, 0.625, 0.75, 0.875, 1, 1.125, 1.25, 1.5, 2 };

    /**
     * The enclosing element's context, or null at the document element; selector matching walks
     * this chain upward.
     */
    public SVGParserContext prev = null;
    public SVGElement element = null;
    public URLSpec baseURL = null;
    /**
     * Passed down unchanged by createContext; nothing in this class sets it.
     */
    public GraphicGroup curGroup = null;

    // not inherited
    public double opacity = 1;
    public String clipPath = null;          // id of the clipPath element
    public int overflow = 0;                // 1 visible, 0 hidden (clipped to the viewport)
    public boolean hidden = false;          // display: none
    public double baselineShift = 0;

    // inherited
    public double viewportX = 0, viewportY = 0, viewportXY = 0;
    /**
     * Stays null until findFonts runs; setProperties treats null as a change of font, so the first
     * element always looks its fonts up.
     */
    public FontRecord[] fonts = null;
    public double fontSize = 12;
    public double fontStretch = 1;
    public int fontWeight = 400;
    public String fontStyle = "normal";
    public String fontVariant = "normal";
    public double wordSpacing = 0, letterSpacing = 0;
    public double textRotate = 0;
    public boolean preserveSpace = false;
    /**
     * A null fill means 'none', which parsePaint returns for that keyword.
     */
    public PaintSpec fill = new OpaqueColor.RGB(0, 0, 0);
    /**
     * The root context sets it to a one-pixel (0.6 pt) width, a null paint and a miter limit of 4.
     */
    public StrokeSpec stroke = null;        // never null; its paint is null for no stroke
    public int fillRule = 0, clipRule = 0;  // 0 nonzero, 1 evenodd
    public double fillOpacity = 1, strokeOpacity = 1;
    public String markerStart = null, markerMid = null, markerEnd = null;
    public int textAnchor = 0;              // 0 start, 1 middle, 2 end

    /**
     * The value 'currentColor' resolves to this; it starts as the same object as the default fill.
     */
    private PaintSpec color = fill;
    private String fontFamily = "";
    /**
     * findFonts reads both fontCatalog and fontCache, and the root context always calls it, so
     * createContext must receive both as non-null.
     */
    private FontCatalog fontCatalog = null;
    private Hashtable fontCache = null;
    /**
     * Set from the element's attributes in setProperties and read only by selector matching; a
     * descendant's matching reads its ancestors' values, so setProperties has to run on an element
     * before its children.
     */
    private String id = null;
    private String classes = null;

    /**
     * Makes the context of an element inside the element of prev (null for the document element).
     */
    public static SVGParserContext createContext(SVGParserContext prev, SVGElement elem, URLSpec baseURL,
        FontCatalog fc, Hashtable fontCache, ErrorHandler eh) {
        SVGParserContext c = new SVGParserContext();
        c.prev = prev;
        c.element = elem;
        c.baseURL = baseURL;
        c.fontCatalog = fc;
        c.fontCache = fontCache;
        // At the root only the stroke default is built; every other field keeps its initializer.
        if (prev == null) {
            c.stroke = new StrokeSpec(null, SVGAttrValue.PX);
            c.stroke.miterLimit = 4;
            return c;
        }
        // Only the inherited fields are copied; opacity, clipPath, overflow, hidden and
        // baselineShift start again from their defaults for each element.
        c.curGroup = prev.curGroup;
        c.viewportX = prev.viewportX;
        c.viewportY = prev.viewportY;
        c.viewportXY = prev.viewportXY;
        c.fonts = prev.fonts;
        c.fontFamily = prev.fontFamily;
        c.fontSize = prev.fontSize;
        c.fontStretch = prev.fontStretch;
        c.fontWeight = prev.fontWeight;
        c.fontStyle = prev.fontStyle;
        c.fontVariant = prev.fontVariant;
        c.wordSpacing = prev.wordSpacing;
        c.letterSpacing = prev.letterSpacing;
        c.textRotate = prev.textRotate;
        c.preserveSpace = prev.preserveSpace;
        c.color = prev.color;
        c.fill = prev.fill;
        // The stroke is shared by reference; setProperty copies it before changing anything, so
        // the parent's stroke stays as it was.
        c.stroke = prev.stroke;
        c.fillRule = prev.fillRule;
        c.clipRule = prev.clipRule;
        c.fillOpacity = prev.fillOpacity;
        c.strokeOpacity = prev.strokeOpacity;
        c.markerStart = prev.markerStart;
        c.markerMid = prev.markerMid;
        c.markerEnd = prev.markerEnd;
        c.textAnchor = prev.textAnchor;
        return c;
    }

    /**
     * Sets the size of the viewport that percentages refer to.
     */
    public void setViewport(double w, double h) {
        // viewportXY is the root mean square of the two sides: 300 by 400 gives sqrt((90000 +
        // 160000) / 2), about 353.6.
        viewportX = w;
        viewportY = h;
        viewportXY = Math.sqrt((w * w + h * h) / 2);
    }

    /**
     * Converts a length to points; em and ex refer to the font size, percentages to percentBase.
     */
    public double extractLength(String s, double percentBase) throws SVGParseException {
        // With a font size of 10, "2em" gives 20, "1ex" gives 5, "50%" of a base of 200 gives 100,
        // and a bare "10" is read as pixels and gives 6 pt.
        SVGAttrValue.Length l = new SVGAttrValue.Length(s);
        switch (l.base) {
        case 1: return l.len * fontSize;
        case 2: return l.len * fontSize / 2;
        case 3: return l.len * percentBase / 100;
        default: return l.len;
        }
    }

    /**
     * Applies the element's properties from its attributes and the style sheet.
     */
    public void setProperties(Attributes atts, StyleSheet stylesheet, ErrorHandler eh) throws SVGParseException {
        // id and classes are stored before the style rules are matched, because
        // matches(Selector.Node) reads them.
        id = atts.getValue("", "id");
        classes = atts.getValue("", "class");
        // Without xml:space the inherited preserveSpace value stands.
        String space = atts.getValue(XML_NAMESPACE, "space");
        if (space != null)
            preserveSpace = "preserve".equals(space);

        Style style = new Style();
        if (stylesheet != null) {
            // rules come in increasing specificity
            for (int i = 0; i < stylesheet.size(); i++) {
                if (matches(stylesheet.getSelector(i)))
                    style.merge(stylesheet.getStyle(i));
            }
        }
        // The 'style' attribute is merged after every sheet rule.
        String s = atts.getValue("", "style");
        if (s != null)
            style.merge(new Style(s, eh));

        // The fonts are looked up again when none have been found yet or when a font property is
        // set here.
        boolean fontChanged = fonts == null;
        for (int i = 0; i < properties.length; i++) {
            String name = properties[i];
            // A presentation attribute is used only when no style value exists, so attributes have
            // the lowest priority.
            String value = style.getCleanValue(name);
            if (value == null)
                value = atts.getValue("", name);
            if (value == null)
                continue;
            value = value.trim();
            // Inherited fields already hold the parent's values from createContext; inherit copies
            // only the non-inherited ones. At the root, 'inherit' leaves the default.
            if ("inherit".equals(value)) {
                // inherited properties already hold the enclosing element's values
                if (prev != null)
                    inherit(name);
                continue;
            }
            setProperty(name, value, eh);
            // font-size is left out because the font lookup key does not include the size.
            fontChanged |= name.startsWith("font-") && !name.equals("font-size");
        }
        // The lookup runs once, after the loop, so that weight, style and variant set on the same
        // element are combined into one search.
        if (fontChanged)
            fonts = findFonts(eh);
    }

    /**
     * Copies the five non-inherited fields from prev; for any other name it does nothing.
     */
    private void inherit(String name) {
        if (name.equals("opacity"))
            opacity = prev.opacity;
        else if (name.equals("clip-path"))
            clipPath = prev.clipPath;
        else if (name.equals("overflow"))
            overflow = prev.overflow;
        else if (name.equals("display"))
            hidden = prev.hidden;
        else if (name.equals("baseline-shift"))
            baselineShift = prev.baselineShift;
    }

    private void setProperty(String name, String value, ErrorHandler eh) throws SVGParseException {
        // Relative sizes start from the inherited fontSize: from 10, 'larger' gives 12, "150%"
        // gives 15 and "2em" gives 20, because font-size is applied before anything else.
        if (name.equals("font-size")) {
            int i = indexOf(fontSizes, value);
            if (i != -1)
                fontSize = 12 * Math.pow(1.2, i - 3);
            else if (value.equals("larger"))
                fontSize *= 1.2;
            else if (value.equals("smaller"))
                fontSize /= 1.2;
            else
                fontSize = extractLength(value, fontSize);
        } else if (name.equals("color")) {
            // color is applied before fill and stroke, so 'currentColor' in those properties sees
            // this element's own color.
            color = parseColor(value);
        } else if (name.equals("fill")) {
            fill = parsePaint(value, eh);
        } else if (name.equals("fill-opacity")) {
            fillOpacity = parseOpacity(value);
        } else if (name.equals("fill-rule")) {
            fillRule = choice(name, value, new String[] { "nonzero", "evenodd" });
        } else if (name.equals("clip-rule")) {
            clipRule = choice(name, value, new String[] { "nonzero", "evenodd" });
        } else if (name.equals("stroke-opacity")) {
            strokeOpacity = parseOpacity(value);
        } else if (name.equals("opacity")) {
            opacity = parseOpacity(value);
        } else if (name.startsWith("stroke")) {
            // the stroke may be shared with the enclosing element and the shapes drawn before
            stroke = stroke.cc();
            // Each stroke property makes its own copy, so an element that sets several stroke
            // properties copies the stroke several times.
            if (name.equals("stroke"))
                stroke.paint = parsePaint(value, eh);
            else if (name.equals("stroke-width"))
                stroke.thickness = extractLength(value, viewportXY);
            else if (name.equals("stroke-linecap"))
                stroke.lineCap = choice(name, value, new String[] { "butt", "round", "square" });
            else if (name.equals("stroke-linejoin"))
                stroke.lineJoin = choice(name, value, new String[] { "miter", "round", "bevel" });
            else if (name.equals("stroke-miterlimit"))
                stroke.miterLimit = parseNumber(value);
            else if (name.equals("stroke-dashoffset"))
                stroke.dashPhase = extractLength(value, viewportXY);
            else
                stroke.dashArray = parseDashArray(value);
        } else if (name.equals("clip-path")) {
            clipPath = parseReference(value);
        } else if (name.equals("overflow")) {
            // The keywords 'visible' and 'auto' give 1; any other value, including 'scroll', gives
            // 0 (hidden).
            overflow = (value.equals("visible") || value.equals("auto")) ? 1 : 0;
        } else if (name.equals("display")) {
            hidden = value.equals("none");
        } else if (name.equals("font-family")) {
            fontFamily = value;
        } else if (name.equals("font-weight")) {
            // 'bolder' turns 300 into 400 and 500 into 700, and anything of 600 or more into 900;
            // 'lighter' turns 800 into 700 and 600 into 400, and anything of 500 or less into 100.
            if (value.equals("normal"))
                fontWeight = 400;
            else if (value.equals("bold"))
                fontWeight = 700;
            else if (value.equals("bolder"))
                fontWeight = fontWeight < 400 ? 400 : fontWeight < 600 ? 700 : 900;
            else if (value.equals("lighter"))
                fontWeight = fontWeight > 700 ? 700 : fontWeight > 500 ? 400 : 100;
            else
                fontWeight = (int) parseNumber(value);
        } else if (name.equals("font-style")) {
            fontStyle = value;
        } else if (name.equals("font-variant")) {
            fontVariant = value;
        } else if (name.equals("font-stretch")) {
            int i = indexOf(stretchNames, value);
            if (i != -1) {
                fontStretch = stretchValues[i];
            } else if (value.equals("wider") || value.equals("narrower")) {
                // one step from the inherited width
                boolean wider = value.equals("wider");
                // 'wider' scans upward for the first value above the current one; 'narrower' scans
                // downward for the first value below it. From 1, 'narrower' gives 0.875; from 2,
                // 'wider' finds nothing and leaves 2.
                for (i = 0; i < stretchValues.length; i++) {
                    double v = stretchValues[wider ? i : stretchValues.length - 1 - i];
                    if (wider ? v > fontStretch : v < fontStretch) {
                        fontStretch = v;
                        break;
                    }
                }
            } else {
                // A percentage is a fraction: "80%" gives 0.8. A bare number is parsed as pixels
                // and divided back by PX, so "1.5" stays 1.5.
                SVGAttrValue.Length l = new SVGAttrValue.Length(value);
                fontStretch = l.base == 3 ? l.len / 100 : l.len / SVGAttrValue.PX;
            }
        } else if (name.equals("word-spacing")) {
            // Percentages here refer to the font size.
            wordSpacing = value.equals("normal") ? 0 : extractLength(value, fontSize);
        } else if (name.equals("letter-spacing")) {
            letterSpacing = value.equals("normal") ? 0 : extractLength(value, fontSize);
        } else if (name.equals("baseline-shift")) {
            // 'super' and 'sub' shift by a third of the font size: with 12 pt, 4 pt up or down.
            if (value.equals("baseline"))
                baselineShift = 0;
            else if (value.equals("super"))
                baselineShift = fontSize / 3;
            else if (value.equals("sub"))
                baselineShift = -fontSize / 3;
            else
                baselineShift = extractLength(value, fontSize);
        } else if (name.equals("text-anchor")) {
            textAnchor = choice(name, value, new String[] { "start", "middle", "end" });
        } else if (name.equals("marker")) {
            // The 'marker' shorthand sets all three markers; properties later in the list can
            // still override each one.
            markerStart = markerMid = markerEnd = parseReference(value);
        } else if (name.equals("marker-start")) {
            markerStart = parseReference(value);
        } else if (name.equals("marker-mid")) {
            markerMid = parseReference(value);
        } else if (name.equals("marker-end")) {
            markerEnd = parseReference(value);
        }
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(value))
                return i;
        return -1;
    }

    /**
     * The index found becomes the stored code; for example 'evenodd' gives 1 and 'square' gives 2.
     */
    private static int choice(String name, String value, String[] values) throws SVGParseException {
        int i = indexOf(values, value);
        if (i == -1)
            throw new SVGParseException("Invalid value of property " + name + ": \"" + value + "\"");
        return i;
    }

    /**
     * Accepts only a single number token with no unit.
     */
    private static double parseNumber(String value) throws SVGParseException {
        Token t = Lexer.getSingleToken(value);
        if (t.type != 15 || t.stringValue != null)
            throw new SVGParseException("Invalid number \"" + value + "\"");
        return t.numValue;
    }

    private static double parseOpacity(String value) throws SVGParseException {
        // The value is clamped to 0..1, so "1.5" gives 1 and "-0.2" gives 0.
        return Math.max(0, Math.min(1, parseNumber(value)));
    }

    /**
     * Returns the id in "url(#id)", or null for "none".
     */
    private static String parseReference(String value) throws SVGParseException {
        if (value.equals("none"))
            return null;
        if (!value.startsWith("url(") || !value.endsWith(")"))
            throw new SVGParseException("Invalid reference \"" + value + "\"");
        // For "url('#clip1')" the text inside the parentheses is trimmed, one quote is dropped at
        // each end, and the result is "clip1".
        String ref = value.substring(4, value.length() - 1).trim();
        if (ref.length() > 1 && (ref.charAt(0) == '\'' || ref.charAt(0) == '"'))
            ref = ref.substring(1, ref.length() - 1);
        if (!ref.startsWith("#"))
            throw new SVGParseException("Only references within the document are supported: \"" + value + "\"");
        return ref.substring(1);
    }

    /**
     * Returns the color, or null for "none". A paint server reference is not supported: its
     * fallback color is used, or none.
     */
    private PaintSpec parsePaint(String value, ErrorHandler eh) throws SVGParseException {
        if (value.equals("none"))
            return null;
        if (value.startsWith("url(")) {
            if (eh != null)
                eh.warning("SVG paint servers are not supported; the fallback color is used for \"" + value + "\"");
            // The fallback is whatever follows the first ')': "url(#g) red" falls back to red,
            // while "url(#g)" alone gives no paint.
            String fallback = value.substring(value.indexOf(')') + 1).trim();
            return fallback.length() == 0 ? null : parsePaint(fallback, eh);
        }
        return parseColor(value);
    }

    /**
     * Parses #rgb, #rrggbb, rgb(r, g, b) with numbers or percentages, a color keyword or
     * currentColor.
     */
    private PaintSpec parseColor(String value) throws SVGParseException {
        Lexer lexer = new Lexer(value);
        Token t = new Token();
        int rgb = -1;
        // A first token of type 12 carries the whole color as its numValue.
        if (lexer.nextToken(t) == 12) {
            rgb = (int) t.numValue;
        } else if (t.type == 13 && t.stringValue.equals("currentColor")) {
            return color;
        } else if (t.type == 13 && t.stringValue.equals("rgb") && lexer.nextToken(t) == 2) {
            rgb = 0;
            for (int i = 0; i < 3; i++) {
                // Because && binds tighter than ||, the type-8 token between components is
                // required only before the second and third components; every component must then
                // be a type-15 number.
                if (i > 0 && lexer.nextToken(t) != 8 || lexer.nextToken(t) != 15)
                    throw new SVGParseException("Invalid color \"" + value + "\"");
                // A percentage is scaled to 0..255: "50%" gives 127.5, and rounding then gives
                // 128.
                double c = "%".equals(t.stringValue) ? t.numValue * 255 / 100 : t.numValue;
                // Each clamped component is shifted in as the next byte, so the order is red,
                // green, blue.
                rgb = (rgb << 8) + (int) Math.round(Math.max(0, Math.min(255, c)));
            }
            if (lexer.nextToken(t) != 3)
                throw new SVGParseException("Invalid color \"" + value + "\"");
        } else if (t.type == 13 && colorNames.get(t.stringValue.toLowerCase()) != null) {
            rgb = ((Integer) colorNames.get(t.stringValue.toLowerCase())).intValue();
        } else {
            throw new SVGParseException("Invalid color \"" + value + "\"");
        }
        // Each byte becomes a fraction of 255: 0x336699 gives 0.2, 0.4 and 0.6.
        return new OpaqueColor.RGB((rgb >> 16) / 255.0, ((rgb >> 8) & 0xFF) / 255.0, (rgb & 0xFF) / 255.0);
    }

    /**
     * Returns the dash lengths, repeated once if their number is odd, or null for a solid line.
     */
    private double[] parseDashArray(String value) throws SVGParseException {
        if (value.equals("none"))
            return null;
        // "5,3,2" has an odd count, so the lengths fill a six-slot array and are copied once: 5 3
        // 2 5 3 2, each converted to points.
        StringTokenizer st = new StringTokenizer(value, ", \t\r\n");
        int n = st.countTokens();
        double[] dashes = new double[n % 2 == 0 ? n : 2 * n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            dashes[i] = extractLength(st.nextToken(), viewportXY);
            if (dashes[i] < 0)
                throw new SVGParseException("Negative value in stroke-dasharray \"" + value + "\"");
            sum += dashes[i];
        }
        if (n % 2 != 0)
            System.arraycopy(dashes, 0, dashes, n, n);
        // A total of zero, as in "0 0" or an empty value, gives null, that is, a solid line.
        return sum == 0 ? null : dashes;
    }

    /**
     * Finds the fonts of the font family list, with the weight, style and variant in force.
     */
    private FontRecord[] findFonts(ErrorHandler eh) {
        // The key leaves out the size and the stretch, so contexts that differ only in those reuse
        // the same cached array.
        String key = fontFamily + ":" + fontWeight + ":" + fontStyle + ":" + fontVariant;
        FontRecord[] result = (FontRecord[]) fontCache.get(key);
        if (result == null) {
            List records = fontCatalog.findAll(fontFamily, fontWeight, fontStyle, fontVariant, null, eh);
            result = new FontRecord[records.length()];
            int i = 0;
            for (Enumeration e = records.elements(); e.hasMoreElements(); )
                result[i++] = (FontRecord) e.nextElement();
            fontCache.put(key, result);
        }
        return result;
    }

    /**
     * Whether the selector matches this element: its last node this element, each node before it
     * an ancestor of the one after it.
     */
    private boolean matches(Selector sel) {
        // the node list holds the last node first
        Enumeration e = sel.nodelist.elements();
        // The first node must match this element itself; each later node is matched against the
        // nearest matching ancestor, and the search goes on from that ancestor's parent. For "g
        // text" on a text element inside g, the text node matches the element, the g node matches
        // the parent, and the result is true.
        if (!matches((Selector.Node) e.nextElement()))
            return false;
        SVGParserContext c = prev;
        while (e.hasMoreElements()) {
            Selector.Node node = (Selector.Node) e.nextElement();
            while (c != null && !c.matches(node))
                c = c.prev;
            if (c == null)
                return false;
            c = c.prev;
        }
        return true;
    }

    private boolean matches(Selector.Node node) {
        // A node with a pseudo-class or pseudo-element never matches.
        if (node.pseudoClassName != null || node.pseudoElementName != null)
            return false;
        if (node.elementName != null && !node.elementName.equals(element.name))
            return false;
        if (node.elementID != null && !node.elementID.equals(id))
            return false;
        if (node.className == null)
            return true;
        // The class attribute is split on whitespace, so class="a b" matches the class b.
        for (StringTokenizer st = new StringTokenizer(classes == null ? "" : classes); st.hasMoreTokens(); )
            if (st.nextToken().equals(node.className))
                return true;
        return false;
    }
}
