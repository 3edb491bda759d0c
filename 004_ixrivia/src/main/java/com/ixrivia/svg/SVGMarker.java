/*
 * Holds one SVG marker: its id, body group and size, plus flags turned from marker attribute
 * strings.
 */
package com.ixrivia.svg;

import com.ixrivia.graphics.vector.GraphicGroup;

/**
 * Describes an SVG marker.
 */

public class SVGMarker {

    public final String id;
    public final GraphicGroup body;
    public final double width;
    public final double height;
    public final boolean useStrokeWidth;
    public final boolean autoRotate;
    public final double orientation;

    public SVGMarker(
        String sId,
        GraphicGroup g,
        double w,
        double h,
        String units,
        String orient
    ) {
        id = sId;
        body = g;
        width = w;
        height = h;
        // Any units value other than exactly "userSpaceOnUse", null included, sets this to true.
        useStrokeWidth = !"userSpaceOnUse".equals(units);
        autoRotate = "auto".equals(orient);
        double ang = 0;
        // Any orient other than "auto" is read as an angle, and an angle that fails to parse
        // becomes 0.
        if(!autoRotate) {
            try {
                ang = new SVGAttrValue.Angle(orient).angle;
            } catch(SVGParseException spe) {
                // invalid angle falls back to 0
            }
        }
        orientation = ang;
    }
}
