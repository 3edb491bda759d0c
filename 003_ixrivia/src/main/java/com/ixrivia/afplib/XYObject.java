package com.ixrivia.afplib;

import com.ixrivia.xep.pre.Attr;

import java.io.IOException;

/**
 * An object placed on a page at a point of the page's AFP coordinate system (origin top left, y
 * down). rotation is measured clockwise in degrees.
 */
public abstract class XYObject {
    public Point2D origin;
    public int rotation;
    public Attr.Color color;

    protected XYObject(Point2D origin, int rotation) {
        this.origin = origin;
        this.rotation = rotation;
    }

    protected XYObject(Point2D origin, Attr.Color color, int orientation) {
        this.origin = origin;
        this.color = color;
        this.rotation = orientation;
    }

    /**
     * Writes the object into the page being rendered. Objects that XPage draws itself write
     * nothing here.
     */
    public void writeToAFP(AFP afp) throws IOException {
    }
}
