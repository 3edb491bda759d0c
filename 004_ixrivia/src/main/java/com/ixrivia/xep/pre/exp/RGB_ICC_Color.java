package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * <p>&lt;rgb-icc-color&gt;: color specified in the internal rectilinear RGBcolor
 * space, plus information in order to associate it with a color obtained from
 * calorimetric color spaces (such as  "<a href="https://www.color.org/icc_specs2.html">ICC</a>-based colors");
 * such information consists of a color profile and color profile description.
 * The RGB color component values of this color (the first three numbers following
 * the color profile name) are used for the following:</p>
 *
 * <ul>
 * <li>The RGB value is used when the system does not support color profiles;</li>
 * <li>The RGB value can be used for color calculations such as mixing &lt;color&gt;
 * properties using color-mix() functions. (If a color-mix() function is specified
 * for an &lt;rgb-icc-color&gt; it operates on the RGB values.)</li>
 * </ul>
 *
 * <p>The RGBcolor value of an &lt;rgb-icc-color&gt; should provide a fallback
 * match to the calorimetric color value, such that it is the same when converted
 * to an RGB display space.</p>
 *
 */
public final class RGB_ICC_Color extends Expr {

    protected Attr[] rgbData = null;
    protected Attr profile = null;
    protected Attr[] colorData = null;


    @Override
    public String toString() {
        String s = "rgb-icc(" + rgbData[0] + ", " + rgbData[1] + ", "
                + rgbData[2] + ", " + profile;
        if (colorData != null) {
            for (int i = 0; i < colorData.length; i++) {
                s += ", " + colorData[i];
            }
        }
        s += ")";
        return s;
    }

    public RGB_ICC_Color() {
    }

    public RGB_ICC_Color(Attr[] rgb, Attr prof, Attr[] clr) {
        rgbData = rgb;
        profile = prof;
        colorData = clr;
    }

    @Override
    public Attr initialize(Attr[] args) throws ParserException {
        if (args == null) {
            throw new ParserException("rgb-icc() function requires 5 or more arguments");
        }
        // Three RGB components, the profile, and at least one color value. For example, rgb-icc(1,
        // 0, 0, #CMYK, 0, 1, 1, 0) has 8 arguments.
        if (args.length < 5) {
            throw new ParserException("rgb-icc() function requires 5 or more arguments");
        }
        rgbData = new Attr[3];
        rgbData[0] = args[0];
        rgbData[1] = args[1];
        rgbData[2] = args[2];
        profile = args[3];
        // Everything after the profile is kept, at least one entry; 8 arguments give 4 color
        // values.
        colorData = new Attr[args.length - 4];
        for (int i = 4; i < args.length; i++) {
            colorData[i - 4] = args[i];
        }
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        // Only the profile decides the result. An unresolved profile keeps this node; otherwise
        // the chosen color is itself preevaluated (or evaluated, below).
        Attr res = selectColorSpace(profile.preevaluate());
        if (res instanceof RGB_ICC_Color) {
            return res;
        } else {
            return res.preevaluate();
        }
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n) throws ParserException {
        Attr res = selectColorSpace(profile.evaluate(pc, n));
        if (res instanceof RGB_ICC_Color) {
            return res;
        } else {
            return res.evaluate(pc, n);
        }
    }

    final protected Attr selectColorSpace(Attr a)
            throws ParserException {
        // While the profile is unresolved, the node is kept. If the profile changed, a new node
        // shares the same argument arrays.
        if (a instanceof Expr) {
            return (a == profile) ? this : new RGB_ICC_Color(rgbData, a, colorData);
        }
        if (a instanceof Attr.Word) {
            // A built-in profile name switches to another color model built from the color values,
            // ignoring the RGB triple. Arity per model: one for #Grayscale and #Registration, four
            // for #CMYK, two or more for #SpotColor.
            if ("#Grayscale".equals(a.word())) {
                if (colorData != null && colorData.length == 1) {
                    return new Grayscale_Color().initialize(colorData);
                } else {
                    throw new ParserException("Built-in #Grayscale profile takes 1 argument");
                }
            } else if ("#CMYK".equals(a.word())) {
                if (colorData != null && colorData.length == 4) {
                    return new CMYK_Color().initialize(colorData);
                } else {
                    throw new ParserException("Built-in #CMYK profile takes 4 arguments");
                }
            } else if ("#SpotColor".equals(a.word())) {
                if (colorData != null && colorData.length >= 2) {
                    return new Spot_Color().initialize(colorData);
                } else {
                    throw new ParserException("Built-in #SpotColor profile should take 2 or more arguments");
                }
            } else if ("#Registration".equals(a.word())) {
                if (colorData != null && colorData.length == 1) {
                    return new Registration_Color().initialize(colorData);
                } else {
                    throw new ParserException("Built-in #Registration profile takes 1 argument");
                }
            } else {
                // Any other profile name falls back to the RGB triple, and the color values are
                // not used.
                return new RGB_Color().initialize(rgbData);
            }
        } else {
            // A profile that resolves to anything but a word is an error.
            throw new ParserException("Color profile name in rgb-icc() function cannot be of type "
                    + a.getTypeName());
        }
    }

}
