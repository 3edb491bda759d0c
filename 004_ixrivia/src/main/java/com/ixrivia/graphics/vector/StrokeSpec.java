/*
 * Holds the settings for stroking a path: paint, line width, cap, join, miter limit and dash
 * pattern. It writes them as PostScript operator lines wrapped in %-comment pseudo-tags, so the
 * attribute summary is a comment and only the operator lines set graphics state. Path.dump and
 * Text.dump call dump inside their own gsave/grestore pair and follow it with a stroke operator.
 */
package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

public class StrokeSpec extends GraphicObject {

    /**
    * The paint.
    */
    public PaintSpec paint = null;

    /**
    * The thickness of the line.
    */
    public double thickness = 0;

    /**
    * The line cap value butt.
    */
    public static final int LINECAP_BUTT = 0;

    /**
    * The line cap value round.
    */
    public static final int LINECAP_ROUND = 1;

    /**
    * The line cap value square.
    */
    public static final int LINECAP_SQUARE = 2;

    /**
    * The line cap.
    */
    public int lineCap = LINECAP_BUTT;

    /**
    * The line join value miter.
    */
    public static final int LINEJOIN_MITER = 0;

    /**
    * The line join value round.
    */
    public static final int LINEJOIN_ROUND = 1;

    /**
    * The line join value bevel.
    */
    public static final int LINEJOIN_BEVEL = 2;

    /**
    * The line join.
    */
    public int lineJoin = LINEJOIN_MITER;

    /**
    * The miter limit.
    */
    public double miterLimit = 10;

    /**
    * The dash array.
    */
    public double[] dashArray = null;

    /**
    * The dash phase.
    */
    public double dashPhase = 0;

    /**
    * Packing constructor.
    */
    public StrokeSpec(PaintSpec pnt, double thick) {
        paint = pnt;
        thickness = thick;
    }

    /**
    * Creates a copy of the stroke specifier.
    */
    public StrokeSpec cc() {
        // Builds the copy through the constructor, then sets the remaining fields one by one; a
        // new field added to the class must also be copied here.
        StrokeSpec s1 = new StrokeSpec(paint, thickness);
        s1.lineCap = lineCap;
        s1.lineJoin = lineJoin;
        s1.miterLimit = miterLimit;
        // Only the array reference is copied, so the copy and the original share one dash array,
        // and changing an element in one changes both.
        s1.dashArray = dashArray;
        s1.dashPhase = dashPhase;
        return s1;
    }

    /**
    * Dumps the stroke specifier.
    */
    public void dump(PrintStream os, String padding) throws IOException {
        // With no paint nothing is written, not even the tags; Path.dump and Text.dump also check
        // stroke.paint before calling this.
        if (paint == null)
            return;
        os.print(padding + "%<stroke"
            + " thickness=\"" + thickness + "\""
        );
        // A lineCap outside the three constants writes no line-cap attribute, but the raw number
        // still reaches setlinecap below.
        switch (lineCap) {
        case LINECAP_BUTT:
            os.print(" line-cap=\"butt\"");
            break;
        case LINECAP_ROUND:
            os.print(" line-cap=\"round\"");
            break;
        case LINECAP_SQUARE:
            os.print(" line-cap=\"square\"");
            break;
        }
        switch (lineJoin) {
        case LINEJOIN_MITER:
            // The miter limit appears only for miter joins, matching the setmiterlimit line, which
            // is also written only in that case.
            os.print(" line-join=\"miter\" miter-limit=\"" + miterLimit + "\"");
            break;
        case LINEJOIN_ROUND:
            os.print(" line-join=\"round\"");
            break;
        case LINEJOIN_BEVEL:
            os.print(" line-join=\"bevel\"");
            break;
        }
        if (dashArray != null) {
            // Values are separated by single spaces; for example, {3, 2} with phase 0 prints
            // dash-array="3.0 2.0" dash-phase="0.0".
            os.print(" dash-array=\"");
            for (int i = 0; i < dashArray.length; i++) {
                if (i > 0)
                    os.print(" ");
                os.print("" + dashArray[i]);
            }
            os.print("\" dash-phase=\"" + dashPhase + "\"");
        }
        os.println(">");
        os.println(padding + "  " + thickness + " setlinewidth");
        // The constant values 0, 1 and 2 are the PostScript setlinecap and setlinejoin codes, so
        // the fields are written as they are.
        os.println(padding + "  " + lineCap + " setlinecap");
        os.println(padding + "  " + lineJoin + " setlinejoin");
        if (lineJoin == LINEJOIN_MITER)
            os.println(padding + "  " + miterLimit + " setmiterlimit");
        // The paint's own operators come after the line settings and inside the same block, so its
        // color applies to the stroke that follows.
        paint.dump(os, padding + "  ");
        if (dashArray != null) {
            os.print(padding + "  [");
            for (int i = 0; i < dashArray.length; i++) {
                if (i > 0)
                    os.print(" ");
                os.print("" + dashArray[i]);
            }
            // The same {3, 2} example gives "[3.0 2.0] 0.0 setdash".
            os.println("] " + dashPhase + " setdash");
        }
        os.println(padding + "%</stroke>");
    }

}
