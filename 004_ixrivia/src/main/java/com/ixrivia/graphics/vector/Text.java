/*
 * Draws a text string at a start point, using the fill and stroke inherited from Contour, and
 * dumps it as PostScript. A fill pass shows the glyphs, and a stroke pass turns them into a path
 * with charpath and strokes it. Each pass runs in its own gsave/grestore pair, so the paint set
 * for one does not carry over to the other.
 */
package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

public class Text extends Contour {

    /**
    * The text value.
    */
    public String value = null;

    /**
    * The font specifier.
    */
    public FontSpec font = null;

    /**
    * The x-coordinate of the starting point.
    */
    public double x = 0;

    /**
    * The y-coordinate of the starting point.
    */
    public double y = 0;

    /**
    * Default constructor.
    */
    public Text() {
    }

    /**
    * Packing of contour properties.
    */
    public Text(PaintSpec f, StrokeSpec s, int fr, int cr, double fo, double so, FontSpec fs, String v, double x, double y) {
        super(f, s, fr, cr, fo, so);
        font = fs;
        value = v;
        this.x = x;
        this.y = y;
    }

    /**
    * Dumps the object.
    */
    public void dump(PrintStream os, String padding) throws IOException {
        // A null value writes nothing at all, so no empty text tag appears.
        if (value == null)
            return;
        os.println(padding + "%<text"
            + " fill-opacity=\"" + fillOpacity + "\""
            + " stroke-opacity=\"" + strokeOpacity + "\""
            + " value=\"" + value + "\""
            + ">"
        );
        if (fill != null) {
            os.println(padding + "  gsave");
            os.println(padding + "  %<fill>");
            fill.dump(os, padding + "    ");
            os.println(padding + "  %</fill>");
            os.println(padding + "  " + x + " " + y + " moveto");
            // The string is escaped first because an unbalanced parenthesis or a backslash would
            // end or change the PostScript literal.
            os.println(padding + "  (" + escape(value) + ") show");
            os.println(padding + "  grestore");
        }
        if (stroke != null && stroke.paint != null) {
            os.println(padding + "  gsave");
            stroke.dump(os, padding + "  ");
            os.println(padding + "  " + x + " " + y + " moveto");
            // With false, charpath adds glyph outlines meant for stroking rather than for filling
            // or clipping.
            os.println(padding + "  (" + escape(value) + ") false charpath");
            os.println(padding + "  stroke");
            os.println(padding + "  grestore");
        }
        os.println(padding + "%</text>");
    }

    /**
    * Escapes backslashes and parentheses for use inside a PostScript string literal.
    */
    private static String escape(String s) {
        // Backslashes are doubled first, so the backslashes added before parentheses are not
        // doubled again; for example, a\b(c becomes a\\b\(c.
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

}
