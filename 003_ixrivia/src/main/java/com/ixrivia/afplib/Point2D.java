/*
 * Integer 2-D point used for AFP positions and sizes, with truncating conversion from doubles,
 * integer distance helpers, copying via clone and equality on both coordinates. The fields are
 * public and mutable, so setLocation and swapXYMe change the instance that every holder sees,
 * while swapXY and toAFPCoordinates return new points.
 */
package com.ixrivia.afplib;

public class Point2D implements Cloneable {

    public int x;
    public int y;

    public Point2D() {
    }

    public Point2D(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point2D(double x, double y) {
        this();
        setLocation(x, y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Casting truncates toward zero, so (2.9, -2.9) is stored as (2, -2).
     */
    public void setLocation(double x, double y) {
        this.x = (int) x;
        this.y = (int) y;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public String toString() {
        return new StringBuffer().append("Point2D").append('.').append("Float").append('[').append(x).append(", ").append(y).append(']').toString();
    }

    public Point2D toAFPCoordinates() {
        return new Point2D(AFP.toAFPCoordinates(x), AFP.toAFPCoordinates(y));
    }

    public void setLocation(Point2D point2d) {
        setLocation(point2d.getX(), point2d.getY());
    }

    /**
     * Squares use int arithmetic, so coordinate differences above 46340 overflow.
     */
    public static int distanceSq(int x1, int y1, int x2, int y2) {
        x1 -= x2;
        y1 -= y2;
        return x1 * x1 + y1 * y1;
    }

    /**
     * The square root is truncated: from (0,0) to (3,4) gives 5, but to (1,1) gives 1, not 1.414.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        x1 -= x2;
        y1 -= y2;
        return (int) Math.sqrt(x1 * x1 + y1 * y1);
    }

    public int distanceSq(int x1, int y1) {
        x1 -= getX();
        y1 -= getY();
        return x1 * x1 + y1 * y1;
    }

    public int distanceSq(Point2D point2d) {
        int i = point2d.getX() - getX();
        int j = point2d.getY() - getY();
        return i * i + j * j;
    }

    public int distance(int x1, int y1) {
        x1 -= getX();
        y1 -= getY();
        return (int) Math.sqrt(x1 * x1 + y1 * y1);
    }

    public int distance(Point2D point2d) {
        int i = point2d.getX() - getX();
        int j = point2d.getY() - getY();
        return (int) Math.sqrt(i * i + j * j);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException clonenotsupportedexception) {
            throw new InternalError();
        }
    }

    /**
     * Only the two coordinates are compared; any argument that is not a Point2D falls back to
     * identity comparison.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Point2D) {
            Point2D point2d = (Point2D) obj;
            return getX() == point2d.getX() && getY() == point2d.getY();
        } else {
            return super.equals(obj);
        }
    }

    public void swapXYMe() {
        int i = x;
        x = y;
        y = i;
        return;
    }

    public Point2D swapXY() {
        return new Point2D(y, x);
    }

    public boolean isZero() {
        return x == 0 && y == 0;
    }

    /**
     * True when either coordinate is zero, e.g. (0, 5); XGraphic uses it to skip images with no
     * pixel width or height.
     */
    public boolean isZeroAny() {
        return x == 0 || y == 0;
    }
}
