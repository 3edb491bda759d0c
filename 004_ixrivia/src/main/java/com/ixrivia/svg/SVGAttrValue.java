package com.ixrivia.svg;

import com.ixrivia.util.List;

/**
 * Parsed values of SVG attributes. Lengths are in points; a number with no unit is in pixels, at
 * 120 pixels to the inch (0.6 pt). Angles are in radians.
 */
public class SVGAttrValue {

    /**
     * Points per pixel, the unit of SVG user space.
     */
    public static final double PX = 0.6;

    private static final String[] units = { "pt", "px", "in", "pc", "mm", "cm", "em", "ex", "%" };
    private static final double[] factors = { 1, PX, 72, 12, 2.83465, 28.3465, 1, 1, 1 };

    private static double radians(double degrees) {
        return degrees * Math.PI / 180;
    }

    /**
     * A length: absolute (base 0, len in points) or relative (len in em, base 1; ex, base 2;
     * percent, base 3).
     */
    public static class Length {
        public double len;
        public int base = 0;

        public Length(String s) throws SVGParseException {
            Token t = Lexer.getSingleToken(s);
            int i = (t.stringValue == null) ? 1 : units.length;
            while (t.stringValue != null && --i >= 0 && !units[i].equals(t.stringValue));
            if (t.type != 15 || i < 0)
                throw new SVGParseException("Invalid length \"" + s.trim() + "\"");
            len = t.numValue * factors[i];
            base = Math.max(0, i - 5);
        }
    }

    /**
     * An angle in degrees (the default), grads or radians.
     */
    public static class Angle {
        public double angle;

        public Angle(String s) throws SVGParseException {
            Token t = Lexer.getSingleToken(s);
            if (t.type == 15 && (t.stringValue == null || t.stringValue.equals("deg")))
                angle = radians(t.numValue);
            else if (t.type == 15 && t.stringValue.equals("grad"))
                angle = t.numValue * Math.PI / 200;
            else if (t.type == 15 && t.stringValue.equals("rad"))
                angle = t.numValue;
            else
                throw new SVGParseException("Invalid angle \"" + s.trim() + "\"");
        }
    }

    /**
     * The steps of a 'transform' attribute, in the order written. Each step has all its
     * parameters, the omitted ones filled in: translate (tx, ty), scale (sx, sy), rotate (angle,
     * cx, cy), skewX and skewY (angle), matrix (a, b, c, d, e, f); translations in points.
     */
    public static class TransformList {

        public static class Transform {
            public String type;
            public double[] params;
        }

        public List transforms = new List();

        public TransformList(String s) throws SVGParseException {
            Lexer lexer = new Lexer(s);
            Token t = new Token();
            while (lexer.nextToken(t) != 1) {
                if (t.type == 8)
                    continue;
                if (t.type != 13 || lexer.nextToken(new Token()) != 2)
                    throw new SVGParseException("Invalid transform list \"" + s + "\"");
                Transform tr = new Transform();
                tr.type = t.stringValue;
                double[] p = new double[6];
                int n = 0;
                while (lexer.nextToken(t) != 3) {
                    if (t.type == 8)
                        continue;
                    if (t.type != 15 || t.stringValue != null || n == 6)
                        throw new SVGParseException("Invalid parameters of '" + tr.type + "' in transform list \"" + s + "\"");
                    p[n++] = t.numValue;
                }
                if ("matrix".equals(tr.type) && n == 6)
                    tr.params = new double[] { p[0], p[1], p[2], p[3], p[4] * PX, p[5] * PX };
                else if ("translate".equals(tr.type) && (n == 1 || n == 2))
                    tr.params = new double[] { p[0] * PX, p[1] * PX };
                else if ("scale".equals(tr.type) && (n == 1 || n == 2))
                    tr.params = new double[] { p[0], n == 2 ? p[1] : p[0] };
                else if ("rotate".equals(tr.type) && (n == 1 || n == 3))
                    tr.params = new double[] { radians(p[0]), p[1] * PX, p[2] * PX };
                else if (("skewX".equals(tr.type) || "skewY".equals(tr.type)) && n == 1)
                    tr.params = new double[] { radians(p[0]) };
                else
                    throw new SVGParseException("Invalid transformation '" + tr.type + "' with " + n + " parameters");
                transforms.append(tr);
            }
        }
    }

    /**
     * The commands of a path's 'd' attribute. Each chunk holds one command with its own number of
     * parameters (A 7, C 6, S and Q 4, T, L and M 2, H and V 1, Z none); a repeated command gives
     * one chunk per repetition, and the pairs after a moveto are linetos. Coordinates are in
     * points, the arc's rotation in radians and its flags 0 or 1.
     */
    public static class PathData {

        public static class Chunk {
            public char command;
            public double[] params;

            Chunk(char command, double[] params) {
                this.command = command;
                this.params = params;
            }
        }

        public List chunks = new List();

        public PathData(String s) throws SVGParseException {
            if (s == null)
                throw new SVGParseException("Missing path data");
            PathLexer lexer = new PathLexer(s);
            Token t = new Token();
            int type = lexer.nextToken(t);
            while (type != 1) {
                if (type != 13)
                    throw new SVGParseException("Path command expected in path data \"" + s + "\"");
                char cmd = t.stringValue.charAt(0);
                type = lexer.nextToken(t);
                if (cmd == 'Z' || cmd == 'z') {
                    chunks.append(new Chunk(cmd, new double[0]));
                    continue;
                }
                int n = "AaCcSsQqTtLlMmHhVv".indexOf(cmd);
                n = new int[] { 7, 6, 4, 4, 2, 2, 2, 1, 1 }[n / 2];
                do {
                    double[] p = new double[n];
                    for (int i = 0; i < n; i++) {
                        if (type != 15)
                            throw new SVGParseException("Missing parameters of path command '" + cmd + "'");
                        p[i] = (cmd == 'A' || cmd == 'a') && i >= 2 && i <= 4 ? t.numValue : t.numValue * PX;
                        type = lexer.nextToken(t);
                    }
                    if (cmd == 'A' || cmd == 'a') {
                        p[2] = radians(p[2]);
                        p[3] = p[3] != 0 ? 1 : 0;
                        p[4] = p[4] != 0 ? 1 : 0;
                    }
                    chunks.append(new Chunk(cmd, p));
                    if (cmd == 'M')
                        cmd = 'L';
                    else if (cmd == 'm')
                        cmd = 'l';
                } while (type == 15);
            }
        }
    }
}
