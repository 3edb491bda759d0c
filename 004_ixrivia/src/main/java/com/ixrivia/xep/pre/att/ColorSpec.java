/*
 * Turns a parsed attribute value into a color: a color value passes through, the word
 * "transparent" becomes the shared transparent color, and any other word is looked up in a table
 * built once from the SVG color names. Anything else fails with a type-mismatch ParserException.
 * The constructor runs the same conversion on the default text, so an unusable default fails when
 * the property is built.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.svg.SVGParserContext;
import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

import java.util.Enumeration;

/** Attribute parser for a color: a color value, a color name or "transparent". */
public class ColorSpec extends Parsed {
    /**
     * Color names (as in CSS and SVG) to their Attr.Color values.
     */
    public static Hashtable predefinedColors = new Hashtable();
    static {
        for (Enumeration e = SVGParserContext.colorNames.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            int rgb = ((Integer) SVGParserContext.colorNames.get(name)).intValue();
            // Each packed integer holds red in bits 16 to 23, green in 8 to 15 and blue in 0 to 7;
            // for example 0x808080 gives r = g = b = 128, stored as grayscale 128 / 255 ≈ 0.502.
            int r = rgb >> 16, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            // Equal channels give grayscale, as for "#rrggbb" in the lexer.
            predefinedColors.put(name, r == g && g == b ? (Attr) Attr.Color.Grayscale.create(g / 255.0)
                                 : Attr.Color.RGB.create(r / 255.0, g / 255.0, b / 255.0));
        }
    }

    public ColorSpec(String name, String defvalue) throws ParserException {
        super(name);
        defaultValue = toColor(AttributeParser.parse(defvalue));
    }

    /**
     * Specified values and the default go through the same toColor, so both follow the same rules.
     */
    protected Attr normalize(Attr attr, ParserContext pc) throws ParserException {
        return toColor(attr);
    }

    private Attr toColor(Attr attr) throws ParserException {
        if (attr instanceof Attr.Color) {
            return attr;
        }
        if (attr instanceof Attr.Word) {
            if (attr.word().equals("transparent")) {
                return Attr.Color.transparent;
            }
            // A word that is neither "transparent" nor a known name falls through to the mismatch
            // error below.
            Attr color = (Attr) predefinedColors.get(attr.word());
            if (color != null) {
                return color;
            }
        }
        throw new ParserException("Attribute type mismatch: " + name
                + " cannot have value '" + attr + "' of type " + attr.getTypeName());
    }
}
