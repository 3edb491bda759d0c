package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * A path is a list of subpaths plus a current point. A subpath is created only when the first
 * lineto or curveto follows a moveto, so a moveto on its own adds nothing to subs.
 */
public class Path extends Contour {

    /**
    * List of subpaths.
    */
    public List subs = new List();

    /**
    * Current subpath.
    */
    protected Subpath currentSubpath = null;

    /**
    * Current x-coordinate.
    */
    public double curX = 0;

    /**
    * Current y-coordinate.
    */
    public double curY = 0;

    /**
    * Default constructor.
    */
    public Path() {
    }

    /**
    * Packing of contour properties.
    */
    public Path(PaintSpec f, StrokeSpec s, int fr, int cr, double fo, double so) {
        super(f, s, fr, cr, fo, so);
    }

    /**
    * A moveto operator.
    */
    public void moveto(double x, double y) {
        // Dropping the current subpath makes the next drawing operator open a new subpath at (x,
        // y). Several movetos in a row therefore leave no empty subpaths behind.
        currentSubpath = null;
        curX = x;
        curY = y;
    }

    /**
    * A lineto operator.
    */
    public void lineto(double x, double y) {
        // The new subpath starts at the current point, which is the last moveto point or where the
        // previous subpath was closed.
        if (currentSubpath == null)
            subs.append(currentSubpath = new Subpath(curX, curY));
        // ensure there IS the current subpath

        currentSubpath.append(new Subpath.Line(curX, curY, x, y)); // add the line

        curX = x; curY = y;
    }

    /**
    * A curveto operator.
    */
    public void curveto (double x1, double y1, double x2, double y2, double x3, double y3) {
        if (currentSubpath == null)
            subs.append(currentSubpath = new Subpath(curX, curY));
        // ensure the current subpath exists

        currentSubpath.append(new Subpath.Curve(curX, curY, x1, y1, x2, y2, x3, y3));

        curX = x3; curY = y3;
    }

    /**
    * A closepath operator.
    */
    public void closepath() {
        if (currentSubpath == null)
            return;
        // ignore call if no current subpath

        currentSubpath.closed = true; // mark the current subpath closed
        // After closing, the current point returns to the subpath start, so a later lineto
        // continues from there.
        curX = currentSubpath.startX; // remember new current x-coordinate
        curY = currentSubpath.startY; // remember new current y-coordinate

        // The next drawing operator opens a fresh subpath that begins at the old start point, not
        // at the last drawn point.
        currentSubpath = null; // clear current subpath
    }

    /**
    * A quadratic curve.Bezier spline operator.
    */
    public void quadcurveto (double x1, double y1, double x2, double y2) {
        // Converts the quadratic curve to a cubic with control points at 1/3 and 2/3. From (0,0)
        // through control (3,3) to (6,0), the cubic controls are (2,2) and (4,2).
        curveto(
            (2 * x1 + curX) / 3, (2 * y1 + curY) / 3, (2 * x1 + x2) / 3, (2 * y1 + y2) / 3, x2, y2
        );
    }

    /**
     * Elliptical arc operator.
     */
    public void arcto(double rx, double ry, double phi, boolean largeArc, boolean sweep, double x, double y) {

        // Exact equality only. Nearly equal endpoints still go through the full arc computation.
        if (curX == x && curY == y)
            return;
        // ignore the same points case

        if (rx == 0 || ry == 0) {
            lineto(x, y);
            return;
        }
        // build a straight line for a zero radius

        if (rx < 0) rx = -rx;
        if (ry < 0) ry = -ry;
        // ensure positive radiuses

        double cos, sin, cx, cy, cxprime, cyprime, lambda,
                coef, a1, b1, a2, b2, dx, dy, xprime, yprime,
                theta1, theta2, delta_theta, sinTheta1, cosTheta1, sinTheta2, cosTheta2, sign;
        int arcSegs;
        double cpx1, cpy1, cpx2, cpy2, cpx1prime, cpy1prime, cpx2prime, cpy2prime, theta, dTheta, sinTheta, cosTheta, t;

        sin = Math.sin(phi);
        cos = Math.cos(phi);

        // Snaps the paired value to exact zero when phi is a multiple of a quarter turn. Otherwise
        // Math.cos(Math.PI/2) yields a tiny nonzero value that skews every rotation below.
        if ((sin == 1) || (sin == -1)) cos = 0;
        if ((cos == 1) || (cos == -1)) sin = 0;
        // carefully prevent sinus and cosine from error indicating numbers

        dx = (curX - x) / 2;
        dy = (curY - y) / 2;
        // Half the chord, rotated by -phi into the ellipse's own axes.
        xprime = cos * dx + sin * dy;
        yprime = -sin * dx + cos * dy;

        a1 = rx * rx;
        b1 = ry * ry;
        a2 = xprime * xprime;
        b2 = yprime * yprime;
        cxprime = 0;
        cyprime = 0;
        // A lambda of 1 or more means the radii are too small to span the endpoints. Both radii
        // are then scaled by sqrt(lambda) and the centre stays at the chord midpoint. With rx=ry=1
        // and endpoints 4 apart, xprime=2, lambda=4, and the radii become 2.
        lambda = a2 / a1 + b2 / b1;

        // correct the radiuses if needed
        if (lambda >= 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        } else {

            // compute (cx', cy')
            sign = (largeArc == sweep) ? -1 : 1;
            // The sign chooses between the two possible centres. The radicand is not negative here
            // because lambda < 1.
            coef = sign * Math.sqrt((a1 * b1 - a1 * b2 - b1 * a2) / (a1 * b2 + b1 * a2));
            cxprime = coef * ((rx * yprime) / ry);
            cyprime = -coef * ((ry * xprime) / rx);

        }

        // compute (cx, cy) from (cx', cy')
        cx = cos * cxprime - sin * cyprime + (curX + x) / 2;
        cy = sin * cxprime + cos * cyprime + (curY + y) / 2;

        // compute start and sweep angles
        //
        double dx1 = curX - cx;
        double dy1 = curY - cy;
        double dx2 = x - cx;
        double dy2 = y - cy;

        // compute values of cos(theta) and sin(theta) using dot product.
        // check that values are within -1 <= x <= 1
        //
        cosTheta1 = (cos * dx1 + sin * dy1) / rx;
        sinTheta1 = (-sin * dx1 + cos * dy1) / ry;

        cosTheta2 = (cos * dx2 + sin * dy2) / rx;
        sinTheta2 = (-sin * dx2 + cos * dy2) / ry;

        // disable errors explained above

        if (cosTheta1 >= 1){
            cosTheta1 = 1;
            sinTheta1 = 0;
        }
        if (cosTheta1 <= -1) {
            cosTheta1 = -1;
            sinTheta1 = 0;
        }

        if (cosTheta2 >= 1) {
            cosTheta2 = 1;
            sinTheta2 = 0;
        }
        if (cosTheta2 <= -1) {
            cosTheta2 = -1;
            sinTheta2 = 0;
        }

        if (sinTheta1 >= 1) {
            cosTheta1 = 0;
            sinTheta1 = 1;
        }
        if (sinTheta1 <= -1) {
            cosTheta1 = 0;
            sinTheta1 = -1;
        }

        if (sinTheta2 >= 1) {
            cosTheta2 = 0;
            sinTheta2 = 1;
        }
        if (sinTheta2 <= -1) {
            cosTheta2 = 0;
            sinTheta2 = -1;
        }

        // if sinTheta1 > 0, theta1 is > 0 otherwise < 0 or 0
        theta1 = (sinTheta1 >= 0) ? Math.acos(cosTheta1) : -Math.acos(cosTheta1);

        theta2 = (sinTheta2 >= 0) ? Math.acos(cosTheta2) : -Math.acos(cosTheta2);

        delta_theta = theta2 - theta1;

        // A true sweep forces a positive angle span and a false one a negative span, adding whole
        // turns as needed.
        if (sweep)
            while (delta_theta < 0)
                delta_theta += 2 * Math.PI;
        else
            while (delta_theta > 0)
                delta_theta -= 2 * Math.PI;

        // split the arc into segments of at most a quarter turn each
        arcSegs = (int)Math.ceil(Math.abs(2 * delta_theta) / Math.PI);
        t = delta_theta / arcSegs;
        dTheta = t;

        sinTheta = sinTheta1;
        cosTheta = cosTheta1;
        theta = theta1;
        for (int i=0;i<arcSegs;i++) {
            boolean beginsArc = (i == 0) ? true : false;
            boolean endsArc = (i == arcSegs - 1) ? true : false;
            // The last piece uses theta2 and its exact sine and cosine, so accumulated error in
            // theta never reaches the endpoint.
            double nextTheta = endsArc ? theta2 : theta + dTheta;
            double nextSinTheta = endsArc ? sinTheta2 : Math.sin(nextTheta);
            double nextCosTheta = endsArc ? cosTheta2 : Math.cos(nextTheta);
            // Handle length of a cubic approximating a unit-circle arc of angle t. For t = pi/2 it
            // is about 0.55228, the same k used in quarterarcto.
            double pc = (4.0/3.0)*Math.tan(t/4);

            // Each control point lies along the tangent (-sin, cos) at its end of the piece.
            cpx1prime = cosTheta - pc * sinTheta;
            cpy1prime = sinTheta + pc * cosTheta;
            cpx2prime = nextCosTheta + pc * nextSinTheta;
            cpy2prime = nextSinTheta - pc * nextCosTheta;

            // Maps from the unit circle back: scale by the radii, rotate by phi, then shift to the
            // centre.
            cpx1 = rx * cpx1prime * cos - ry * cpy1prime * sin + cx;
            cpy1 = rx * cpx1prime * sin + ry * cpy1prime * cos + cy;
            cpx2 = rx * cpx2prime * cos - ry * cpy2prime * sin + cx;
            cpy2 = rx * cpx2prime * sin + ry * cpy2prime * cos + cy;

            double x_n = x;
            double y_n = y;
            if (!endsArc) {
                x_n = rx * nextCosTheta * cos - ry * nextSinTheta * sin + cx;
                y_n = rx * nextCosTheta * sin + ry * nextSinTheta * cos + cy;
            }

            // curveto guarantees currentSubpath is non-null here, so segs.last() is the curve just
            // added. Only the first and last pieces of the arc keep the arc flags set.
            curveto(cpx1, cpy1, cpx2, cpy2, x_n, y_n);
            ((Subpath.Segment) currentSubpath.segs.last()).beginsArc = beginsArc;
            ((Subpath.Segment) currentSubpath.segs.last()).endsArc = endsArc;

            theta += dTheta;
            sinTheta = nextSinTheta;
            cosTheta = nextCosTheta;
        }
    }

    /**
    * A circle.
    * Draws circle centered at (x, y) with radius r. Emulates circle with 4 Bezier splines.
    */
    public void circle(double x, double y, double r) {
        ellipse(x, y, r, r);
    }

    /**
    * An ellipse.
    * Draws an ellipse centered at (x, y) with horizontal radius r1 and vertical radius r2.
    * Emulates via 4 Bezier splines.
    */
    public void ellipse(double x, double y, double r1, double r2) {
        // Starts at the rightmost point and goes through top, left and bottom. The quarter-arc
        // tangent direction alternates at each step.
        moveto(x + r1, y);
        quarterarcto(x, y + r2, false);
        quarterarcto(x - r1, y, true);
        quarterarcto(x, y - r2, false);
        quarterarcto(x + r1, y, true);
        closepath();
    }

    /**
    * A quarter-arc between two points (vertical or horizontal).
    * Quarter-arc is approximated by a single Bezier curve.
    */
    public void quarterarcto(double x, double y, boolean horizontal) {
        // Handle length per unit radius for a quarter circle.
        double k = 0.55228475;
        double deltaX = k * (x - curX);
        double deltaY = k * (y - curY);
        // In horizontal mode the curve leaves horizontally and arrives vertically; otherwise the
        // reverse. This only fits endpoints that differ in both x and y.
        if (horizontal)
            curveto(curX + deltaX, curY, x, y - deltaY, x, y);
        else
            curveto(curX, curY + deltaY, x - deltaX, y, x, y);
    }

    /**
    * A square.
    * Renders a square with upper left corner at (x, y) and side = side.
    */
    public void square(double x, double y, double side) {
        rectangle(x, y, side, side);
    }

    /**
    * A rectangle.
    * Renders a rectangle with upper left corner at (x, y), width = width, and height = height.
    */
    public void rectangle(double x, double y, double w, double h) {
        // The closing lineto back to (x, y) is stored as a real segment, and closepath then marks
        // the subpath closed as well.
        moveto(x, y);
        lineto(x, y + h);
        lineto(x + w, y + h);
        lineto(x + w, y);
        lineto(x, y);
        closepath();
    }

    /**
    * Dumps the content of the path.
    */
    public void dump(PrintStream os, String padding) throws IOException {
        // A fill rule of 0 prints nonzero, and any other value prints evenodd. The same applies to
        // clip-rule.
        os.println(padding + "%<path"
            + " fill-rule=\"" + (fillRule == 0 ? "nonzero" : "evenodd") + "\""
            + " clip-rule=\"" + (clipRule == 0 ? "nonzero" : "evenodd") + "\""
            + " fill-opacity=\"" + fillOpacity + "\""
            + " stroke-opacity=\"" + strokeOpacity + "\""
            + ">"
        );
        os.println(padding + "  newpath");
        for (Enumeration e = subs.elements(); e.hasMoreElements(); )
            ((Subpath) e.nextElement()).dump(os, padding + "  ");
        // dump the subpath list

        if (fill != null) {
            // fill consumes the current path, so gsave/grestore keeps the path available for the
            // stroke that follows.
            os.println(padding + "  gsave");
            os.println(padding + "  %<fill>");
            fill.dump(os, padding + "    ");
            os.println(padding + "    " + (fillRule == 0 ? "fill" : "eofill"));
            os.println(padding + "  %</fill>");
            os.println(padding + "  grestore");
        } // fill the contour

        // With no stroke paint, nothing is emitted. StrokeSpec.dump would print nothing in that
        // case too.
        if (stroke != null && stroke.paint != null) {
            os.println(padding + "  gsave");
            stroke.dump(os, padding + "  ");
            os.println(padding + "  stroke");
            os.println(padding + "  grestore");
        } // stroke the contour

        os.println(padding + "%</path>");
    }

}
