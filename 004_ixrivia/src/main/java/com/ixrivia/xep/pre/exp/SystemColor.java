/*
 * Computes system-color(name) as an RGB color. The one argument is reduced first: if it is still
 * an expression, the call stays as a pending node; if it is a word, it is lower-cased and looked
 * up in a table that pairs names with java.awt.SystemColor values. The matching color's components
 * are scaled to 0..1. Parse-time reduction (preevaluate) and context evaluation (evaluate) both
 * end in calculate, so they accept and reject the same names. A non-word argument or an unknown
 * name raises ParserException.
 */
package com.ixrivia.xep.pre.exp;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Expr;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;

/**
 * Class SystemColor supports the system-color() function: the CSS2 system color names, taken from
 * the colors of the Java platform's desktop.
 *
 */
public class SystemColor extends Expr {

    /**
     * CSS2 names, in lower case, paired with the desktop colors.
     */
    private static final Object[] colors = {
        "activeborder", java.awt.SystemColor.activeCaptionBorder,
        "activecaption", java.awt.SystemColor.activeCaption,
        "appworkspace", java.awt.SystemColor.desktop,
        "background", java.awt.SystemColor.desktop,
        "buttonface", java.awt.SystemColor.control,
        "buttonhighlight", java.awt.SystemColor.controlLtHighlight,
        "buttonshadow", java.awt.SystemColor.controlShadow,
        "buttontext", java.awt.SystemColor.controlText,
        "captiontext", java.awt.SystemColor.activeCaptionText,
        "graytext", java.awt.SystemColor.textInactiveText,
        "highlight", java.awt.SystemColor.textHighlight,
        "highlighttext", java.awt.SystemColor.textHighlightText,
        "inactiveborder", java.awt.SystemColor.inactiveCaptionBorder,
        "inactivecaption", java.awt.SystemColor.inactiveCaption,
        "inactivecaptiontext", java.awt.SystemColor.inactiveCaptionText,
        "infobackground", java.awt.SystemColor.info,
        "infotext", java.awt.SystemColor.infoText,
        "menu", java.awt.SystemColor.menu,
        "menutext", java.awt.SystemColor.menuText,
        "scrollbar", java.awt.SystemColor.scrollbar,
        "threeddarkshadow", java.awt.SystemColor.controlDkShadow,
        "threedface", java.awt.SystemColor.control,
        "threedhighlight", java.awt.SystemColor.controlLtHighlight,
        "threedlightshadow", java.awt.SystemColor.controlHighlight,
        "threedshadow", java.awt.SystemColor.controlShadow,
        "window", java.awt.SystemColor.window,
        "windowframe", java.awt.SystemColor.windowBorder,
        "windowtext", java.awt.SystemColor.windowText
    };

    /**
     * The argument expression; preevaluate and evaluate need it set by initialize or the
     * one-argument constructor.
     */
    protected Attr N = null;

    @Override
    public String toString() {
        return "system-color(" + N + ")";
    }

    public SystemColor() {
    }

    public SystemColor(Attr arg) {
        N = arg;
    }

    @Override
    public Attr initialize(Attr[] args) throws ParserException {
        // Exactly one argument; a call with none, where args is null, fails here too.
        if (args == null || args.length != 1) {
            throw new ParserException("system-color() function requires 1 argument");
        }
        N = args[0];
        // The caller gets either the finished color or this node, which waits for a context.
        return preevaluate();
    }

    @Override
    public final Attr preevaluate() throws ParserException {
        return calculate(N.preevaluate());
    }

    @Override
    public final Attr evaluate(ParserContext pc, Attn n) throws ParserException {
        return calculate(N.evaluate(pc, n));
    }

    final protected Attr calculate(Attr a) throws ParserException {
        // If reduction left the argument unchanged, this node is reused; otherwise a new node
        // wraps the partly reduced argument, and this one is not modified.
        if (a instanceof Expr) {
            return (a == N) ? this : new SystemColor(a);
        } else if (!(a instanceof Attr.Word)) {
            throw new ParserException("Argument of system-color() function cannot be of type "
                    + a.getTypeName());
        }
        // Lower-casing makes the match case-insensitive against the lower-case table, so
        // "ButtonFace" finds "buttonface".
        String name = a.word().toLowerCase();
        // The table alternates entries: even slots hold names, and the next slot holds that name's
        // color.
        for (int i = 0; i < colors.length; i += 2) {
            if (colors[i].equals(name)) {
                java.awt.Color c = (java.awt.Color) colors[i + 1];
                // Components run 0 to 255, so (255, 128, 0) becomes 1.0, ≈0.502 and 0.0; the
                // values come from the platform desktop.
                return Attr.Color.RGB.create(c.getRed() / 255., c.getGreen() / 255., c.getBlue() / 255.);
            }
        }
        throw new ParserException("Unknown system color: " + a.word());
    }
}
