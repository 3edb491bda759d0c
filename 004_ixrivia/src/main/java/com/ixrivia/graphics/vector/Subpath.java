package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * A start point, an ordered list of segments, and a closed flag. The closing edge is not stored as
 * a segment.
 */
public class Subpath extends GraphicObject {

    abstract static public class Segment extends GraphicObject {

        /**
        * The x-coordinate of the starting point.
        */
        public double xbeg = 0;

        /**
        * The y-coordinate of the starting point.
        */
        public double ybeg = 0;

        /**
        * The x-coordinate of the endting point.
        */
        public double xend = 0;

        /**
        * The y-coordinate of the endting point.
        */
        public double yend = 0;

        /**
         * The information about a segments started an arc.
         */
        public boolean beginsArc =true;

        /**
         * The information about a segments ended an arc.
         */
        public boolean endsArc =true;

        /**
        * Packing constructor.
        */
        public Segment(double xb, double yb, double xe, double ye) {
            // The arc flags keep their default true, which treats a lone segment as both beginning
            // and ending an arc. Path.arcto overwrites them for its pieces.
            xbeg = xb;
            ybeg = yb;
            xend = xe;
            yend = ye;
        }

        /**
        * Dumps the object.
        */
        abstract public void dump(PrintStream os, String padding) throws IOException;

        /**
        * The x-slope at the beginning (used to create stroke spline joins).
        */
        abstract public double startSlopeX();

        /**
        * The y-slope at the beginning (used to create stroke spline joins).
        */
        abstract public double startSlopeY();

        /**
        * The x-slope at the ending (used to create stroke spline joins).
        */
        abstract public double endSlopeX();

        /**
        * The y-slope at the ending (used to create stroke spline joins).
        */
        abstract public double endSlopeY();

    }

    /**
    * A line.
    */
    public static class Line extends Segment {

        /**
        * Packing constructor.
        */
        public Line(double x0, double y0, double x1, double y1) {
            super(x0, y0, x1, y1);
        }

        /**
        * Dumps the object.
        */
        public void dump(PrintStream os, String padding) throws IOException {
            os.println(padding + "%<line"
                + " x-from=\"" + xbeg + "\"" + " y-from=\"" + ybeg + "\""
                + " x-to=\"" + xend + "\"" + " y-to=\"" + yend + "\""
                + ">"
            );
            // Only the end point is written. The start is the current point left by the previous
            // segment or by the subpath moveto.
            os.println(padding + "  " + xend + " " + yend + " lineto");
            os.println(padding + "%</line>");
        }

        /**
        * The x-slope at the beginning (used to create stroke spline joins).
        */
        public double startSlopeX() {
            // This is the unnormalised direction vector, identical at both ends. A zero-length
            // line gives (0, 0).
            return xend - xbeg;
        }

        /**
        * The y-slope at the beginning (used to create stroke spline joins).
        */
        public double startSlopeY() {
            return yend - ybeg;
        }

        /**
        * The x-slope at the ending (used to create stroke spline joins).
        */
        public double endSlopeX() {
            return xend - xbeg;
        }

        /**
        * The y-slope at the ending (used to create stroke spline joins).
        */
        public double endSlopeY() {
            return yend - ybeg;
        }

    }

    /**
    * A curve.
    */
    public static class Curve extends Segment {

        /**
        * The x-coordinate of the first control point.
        */
        public double cpx1 = 0;

        /**
        * The y-coordinate of the first control point.
        */
        public double cpy1 = 0;

        /**
        * The x-coordinate of the second control point.
        */
        public double cpx2 = 0;

        /**
        * The y-coordinate of the second control point.
        */
        public double cpy2 = 0;

        /**
        * Packing constructor.
        */
        public Curve(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
            super(x0, y0, x3, y3);
            cpx1 = x1;
            cpy1 = y1;
            cpx2 = x2;
            cpy2 = y2;
        }

        /**
        * Dumps the object.
        */
        public void dump(PrintStream os, String padding) throws IOException {
            os.println(padding + "%<curve"
                + " x-from=\"" + xbeg + "\"" + " y-from=\"" + ybeg + "\""
                + " cpx1=\"" + cpx1 + "\"" + " cpy1=\"" + cpy1 + "\""
                + " cpx2=\"" + cpx2 + "\"" + " cpy2=\"" + cpy2 + "\""
                + " x-to=\"" + xend + "\"" + " y-to=\"" + yend + "\""
                + ">"
            );
            os.println(padding + "  " + cpx1 + " " + cpy1 + " " + cpx2 + " " + cpy2 + " " + xend + " " + yend + " curveto");
            os.println(padding + "%</curve>");
        }

        /**
        * The x-slope at the beginning (used to create stroke spline joins).
        */
        public double startSlopeX() {
            // The start tangent points toward the first control point that differs from the start,
            // falling back to the end point. For (0,0),(0,0),(3,4),(6,0) the start slope is (3,4).
            return
                cpx1 != xbeg || cpy1 != ybeg ?
                    cpx1 - xbeg :
                cpx2 != xbeg || cpy2 != ybeg ?
                    cpx2 - xbeg :
                xend - xbeg;
        }

        /**
        * The y-slope at the beginning (used to create stroke spline joins).
        */
        public double startSlopeY() {
            return
                cpx1 != xbeg || cpy1 != ybeg ?
                    cpy1 - ybeg :
                cpx2 != xbeg || cpy2 != ybeg ?
                    cpy2 - ybeg :
                yend - ybeg;
        }

        /**
        * The x-slope at the ending (used to create stroke spline joins).
        */
        public double endSlopeX() {
            // This mirrors the start case: the last control point that differs from the end, then
            // the start point.
            return
                xend != cpx2 || yend != cpy2 ?
                    xend - cpx2 :
                xend != cpx1 || yend != cpy1 ?
                    xend - cpx1 :
                xend - xbeg;
        }

        /**
        * The y-slope at the ending (used to create stroke spline joins).
        */
        public double endSlopeY() {
            return
                xend != cpx2 || yend != cpy2 ?
                    yend - cpy2 :
                xend != cpx1 || yend != cpy1 ?
                    yend - cpy1 :
                yend - ybeg;
        }

    }

    /**
    * An ellipse.
    */
    public static class Ellipse extends Curve {

        /**
         * Packing constructor.
         */
        public Ellipse(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
            // Behaves exactly like Curve. Only the type differs.
            super(x0, y0, x1, y1, x2, y2, x3, y3);
        }
    }
    /**
    * The starting abscissa of the subpath (it may be different than the moveto point).
    */
    public double startX = 0;

    /**
     * The starting ordinate of the subpath (it may be different than the moveto point).
     */
    public double startY = 0;

    /**
     * The flag to draw a closing line (it does not require to repeat the starting point in the list of segments).
     */
    public boolean closed = false;

    /**
     * The list of segments.
     */
    public List segs = new List();

    /**
     * Append a segment.
     */
    public void append(Segment s) {
        // There is no check that the segment starts where the previous one ended.
        segs.append(s);
    }

    /**
    * Packing constructor.
    */
    public Subpath(double x, double y) {
        startX = x;
        startY = y;
    }

    /**
    * Dumps the object.
    */
    public void dump(PrintStream os, String padding) throws IOException {
        os.println(padding + "%<subpath closed=\"" + closed + "\">");
        // The stored start point is emitted as moveto, and closed adds closepath instead of a
        // final segment.
        os.println(padding + "  " + startX + " " + startY + " moveto");
        for (Enumeration e = segs.elements(); e.hasMoreElements(); )
            ((Segment) e.nextElement()).dump(os, padding + "  ");
        if (closed)
            os.println(padding + "  closepath");
        os.println(padding + "%</subpath>");
    }

}
